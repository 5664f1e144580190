/*
 * Runs an edit page's start and finish work on the GL thread: doStart and doFinish only post to
 * glThreadController, which sets isGlRunning and calls the doGlStart or doGlFinish hook. Accessors
 * reach the host window's screen, its landscape, nest and dim overlay.
 */
package yo.lib.mp.window.edit

import landscape2.Landscape
import landscape2.ScreenController
import app.tablet.LandscapeHudScreen
import rs.lib.mp.pixi.ColorBox

abstract class GlPage(
    val title: String
) : Page() {
    var isGlRunning = false

    private fun glFinish() {
        isGlRunning = false
        doGlFinish()
    }

    private fun glStart() {
        isGlRunning = true
        doGlStart()
    }

    /**
     * The hooks run later on the GL thread, so isGlRunning changes there and not when doStart or
     * doFinish returns.
     */
    override fun doFinish() {
        glThreadController.post {
            this.glFinish()
        }
    }

    override fun doStart() {
        glThreadController.post {
            this.glStart()
        }
    }

    val glass: ColorBox
        get() = screen.dimOverlay

    protected val landscape: Landscape
            get() = screen.getLandscape()

    protected val landscapeNest: ScreenController
        get() = screen.landscapeNest

    val screen: LandscapeHudScreen
        get() = host.win.glView.screen

    /**
     * Fails the thread check unless called on the GL thread, and so does everything that calls it.
     */
    fun layout() {
        glThreadController.checkThread()
        doLayout()
    }

    protected open fun doGlFinish() {
    }

    protected open fun doGlStart() {
    }

    protected open fun doLayout() {
    }

    fun onAfterScreenLayout() {
        glThreadController.checkThread()
        layout()
    }
}
