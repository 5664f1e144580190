package buildings

import app.windows.WindowLightController
import rs.lib.mp.pixi.DisplayObject

/**
 * A building of a scene: its body and the lights of its windows. The window lights are put right
 * above the body, at the body's place, so that window coordinates are counted from the body.
 */
class BuildingView(
    @JvmField val displayObject: DisplayObject?,
    @JvmField val controller: WindowLightController
) {
    init {
        val parent = displayObject?.parent
        if (displayObject != null && parent != null) {
            controller.x = displayObject.x
            controller.y = displayObject.y
            parent.addChildAt(controller, parent.children.indexOf(displayObject) + 1)
        }
    }

    /**
     * Takes the window lights off the scene and disposes them; the body belongs to the scene.
     */
    fun dispose() {
        controller.parent?.removeChild(controller)
        controller.dispose()
    }
}
