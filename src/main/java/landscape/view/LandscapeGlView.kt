package landscape.view

import app.android.AndroidPixiRenderer
import app.tablet.LandscapeHudScreen
import app.window.WindowPreloadTask
import landscape.YoStage
import base.AndroidWindow as Window
import yo.lib.gl.AppGlSurface as GlSurfaceView
import rs.lib.mp.pixi.InputEvent as RsMotionEvent
import rs.lib.mp.pixi.PixiRenderer
import xd.YoGlView

class LandscapeGlView(
    awin: Window,
    val glSurfaceView: GlSurfaceView,
    clientItem: String,
) : YoGlView(awin, clientItem) {

    init {
     glSurfaceView.onTouch.listen(::onTouch)
    }

    private fun onTouch(e: RsMotionEvent?) {
        // Cast fails with an exception if a null event is delivered.
        dispatchEvent(e as RsMotionEvent)
    }

    override fun onPreload(preloadTask: WindowPreloadTask) {
    }

    override fun onDispose() {
        if (androidRenderer.isActive()) {
            waitScreenController.dispose()
        }
        // Removing a separate ::onTouch reference depends on bound references comparing equal by
        // receiver and function.
        glSurfaceView.onTouch.unlisten(::onTouch)
        glSurfaceView.dispose()
    }

    override fun getStageNode(): PixiRenderer {
        return glSurfaceView.renderer
    }

    /**
     * Throws ClassCastException if the surface renderer is null or of another type.
     */
    val androidRenderer: AndroidPixiRenderer get() = getStageNode() as AndroidPixiRenderer

    fun getRootContainer(): LandscapeHudScreen = screen

    fun getGlView(): GlSurfaceView = glSurfaceView

    private val landscapeLoader = LandscapeLoader(this)

    fun getLandscapeLoader(): LandscapeLoader = landscapeLoader

    /** The key input of the view: the stage, which gives keys to its children, then to the focus. */
    fun getInput(): YoStage = stage
}
