package view

import app.android.AndroidPixiRenderer
import app.waitscreen.WaitScreenController
import landscape.YoStage
import rs.core.event.ObjectEventListener
import wallpaper.view.WallpaperViewController
import yo.lib.gl.AppGlSurface
import yo.wallpaper.Wallpaper
import yo.wallpaper.WallpaperScreenController

/**
 * The GL host of one wallpaper engine: the renderer drawing on the engine's surface view, its
 * stage, and the view controller (landscape, HUD and covers) laid over the whole stage once shown.
 */
class WallpaperView(private val engine: Wallpaper.WallpaperEngine) {
    val renderer = AndroidPixiRenderer("wallpaper", engine.surfaceView, AppGlSurface.StageFactory())

    /** Made by the renderer when the GL surface is first created. */
    val stage: YoStage
        get() = renderer.stage as YoStage

    /** The stage is the view's scene; its renderer sleeps while the wallpaper is hidden or still. */
    fun getScene(): YoStage = stage

    @get:JvmName("screenControllerValue") private val screenController by lazy { WallpaperScreenController(renderer) }

    fun getScreenController(): WallpaperScreenController = screenController

    private var _viewController: WallpaperViewController? = null

    val viewController: WallpaperViewController
        get() = checkNotNull(_viewController) { "show() not called" }

    /**
     * The wait screen laid over the landscape while a location or landscape task runs (the
     * window's own WaitScreenController); its view goes on the stage in [show].
     */
    val waitScreenController: WaitScreenController by lazy {
        WaitScreenController(renderer).also { it.name = "WaitScreenController.Wallpaper" }
    }

    private val resizeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            layout()
        }
    }

    /** Runs on the GL thread once the preload is done: the view controller goes on the stage. */
    fun show() {
        if (_viewController != null) return
        val controller = WallpaperViewController(engine)
        _viewController = controller
        stage.addChild(controller)
        val waitScreen = waitScreenController.getView()
        stage.addChild(waitScreen)
        waitScreenController.attach()
        layout()
        stage.onResize.addListener(resizeListener)
    }

    private fun layout() {
        val controller = _viewController ?: return
        controller.setSize(stage.width, stage.height)
        waitScreenController.getView().setSize(stage.width, stage.height)
    }
}
