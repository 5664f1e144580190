package overlay

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The panel at the side of the main screen, on its host (the stage, above the screen). It holds
 * nothing of its own: it stays hidden while empty, and the HUD fades it and turns its input off
 * and on with its other panels during a swipe.
 */
class SidePanel(host: DisplayObjectContainer) : DisplayObjectContainer() {

    init {
        setName("sidePanel")
        setVisible(false)
        host.addChild(this)
    }

    /**
     * The HUD's style changed: the panel shows only while it holds content.
     */
    fun updateStyle() {
        setVisible(getChildren().isNotEmpty())
    }

    /** The panel is shown (a drawer pulled out). */
    fun isOpen(): Boolean = isVisible()

    /** Hides the panel, as the back key closes a drawer. */
    fun close() {
        setVisible(false)
    }
}
