package wallpaper.view

import app.button.RsControl
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObject

/**
 * The selection indicator of the wallpaper view: a translucent square that the view controller
 * centres over the landscape while it is shown. It starts hidden; its side is 48 units at the
 * stage's UI scale (a size with no source, chosen here).
 */
class Callback2(private val view: DisplayObject) : RsControl() {
    private val box = ColorBox().apply {
        setName("selection_box")
        setVertexColorArgb(0, 0x60000000)
        setVertexColorArgb(1, 0x60000000)
        setVertexColorArgb(2, 0x60000000)
        setVertexColorArgb(3, 0x60000000)
    }

    init {
        setName("selection_indicator")
        setInteractive(false)
        addChild(box)
        setVisible(false)
    }

    override fun onUpdate() {
        val stage = view.stage ?: return
        val side = SIDE * stage.manager.scale
        box.setSize(side, side)
        if (width != side || height != side) setSize(side, side)
    }

    private companion object {
        const val SIDE = 48f
    }
}
