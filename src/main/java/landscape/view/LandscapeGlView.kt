package landscape.view

import app.android.AndroidPixiRenderer
import app.tablet.LandscapeHudScreen
import app.window.WindowPreloadTask
import landscape.YoStage
import base.AndroidWindow
import yo.lib.gl.AppGlSurface
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.PixiRenderer
import xd.YoGlView
import app.landscape.task.OpenLandscapeTask as UriOpenTask
import landscape2.OpenLandscapeTask
import rs.core.task.Task2
import rs.core.task.ThreadSwitchTask

class LandscapeGlView(
    awin: AndroidWindow,
    val glSurfaceView: AppGlSurface,
    clientItem: String,
) : YoGlView(awin, clientItem) {

    init {
     glSurfaceView.onTouch.listen(::onTouch)
    }

    private fun onTouch(e: InputEvent?) {
        // Cast fails with an exception if a null event is delivered.
        dispatchEvent(e as InputEvent)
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

    fun getGlView(): AppGlSurface = glSurfaceView

    private val landscapeLoader = LandscapeLoader(this)

    fun getLandscapeLoader(): LandscapeLoader = landscapeLoader

    /** The key input of the view: the stage, which gives keys to its children, then to the focus. */
    fun getInput(): YoStage = stage
}

/**
 * Loads landscapes into the main screen: the task runs under the wait screen (shown at once when
 * isNew), and a landscape uri it opened is then shown in the screen's landscape nest.
 */
class LandscapeLoader(private val view: LandscapeGlView) {

    fun load(task: Task2, isNew: Boolean) {
        task.onFinishSignal.listenOnce {
            onLoadFinish(task, isNew)
        }
        view.waitScreenController.addTask(task, isNew)
    }

    private fun onLoadFinish(task: Task2, isNew: Boolean) {
        if (!task.isSuccess) return
        // A uri opened on another thread comes wrapped in the thread switch.
        val target = (task as? ThreadSwitchTask)?.getTarget() ?: task
        val state = (target as? UriOpenTask)?.state ?: return
        val info = state.info ?: return
        if (!state.isReady) return
        val openTask = OpenLandscapeTask(view.getRootContainer().landscapeNest, info.id)
        view.waitScreenController.addTask(openTask, isNew)
    }
}
