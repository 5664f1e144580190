package yo.wallpaper

import android.app.WallpaperColors
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.host.Host
import app.task.SoundManager
import landscape4.LandscapeContext
import mj.WallpaperModel
import provider.ProviderRegistry
import rs.core.thread.ThreadController
import runtime.Clock
import sound.android.AndroidSoundManager
import view.WallpaperView

/**
 * The live wallpaper service Android binds. Each engine draws the landscape of the chosen location
 * on a GL surface laid on the engine's own surface holder, and its WallpaperController follows the
 * location, the landscape and the options.
 */
class Wallpaper : WallpaperService() {

    override fun onCreateEngine(): Engine {
        return WallpaperEngine()
    }

    inner class WallpaperEngine : Engine() {
        private lateinit var _controller: WallpaperController
        private lateinit var _view: WallpaperView
        private lateinit var _glModel: WallpaperModel
        private lateinit var _surfaceView: EngineSurfaceView
        private var _soundManager: SoundManager? = null
        private var _landscapeContext: LandscapeContext? = null
        private var preloadTask: WallpaperPreloadTask? = null
        private var wallpaperColors: WallpaperColors? = null
        private var landscapeStarted = false

        var destroyed = false
            private set

        /** The wallpaper starts hidden; it is unpaused once visible. */
        private var paused = true

        /** The launcher's horizontal page offset, 0 to 1. */
        var offset = 0f
            private set

        val controller: WallpaperController
            @JvmName("controllerValue") get() = _controller

        val view: WallpaperView
            @JvmName("viewValue") get() = _view

        val glModel: WallpaperModel
            @JvmName("glModelValue") get() = _glModel

        val surfaceView: GLSurfaceView
            @JvmName("surfaceViewValue") get() = _surfaceView

        val glThreadController: ThreadController
            @JvmName("glThreadControllerValue") get() = getGlThreadController()

        val landscapeContext: LandscapeContext
            get() = checkNotNull(_landscapeContext) { "initializeStage() not called" }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            Host.shared.onWallpaperEngineCreated()
            _surfaceView = EngineSurfaceView()
            _view = WallpaperView(this)
            _surfaceView.setEGLContextClientVersion(2)
            _surfaceView.setRenderer(_view.renderer)
            // The preload goes on once the renderer has its GL surface, as the window's GL view does.
            _view.renderer.onStart.connectAction { Clock.mainThread.post { preloadTask?.onGLSurfaceCreated() } }
            _controller = WallpaperController(this)
            val task = WallpaperPreloadTask(this)
            preloadTask = task
            task.start()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            _surfaceView.surfaceCreated(holder)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            _surfaceView.surfaceChanged(holder, format, width, height)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            _surfaceView.surfaceDestroyed(holder)
            super.onSurfaceDestroyed(holder)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (destroyed || paused == !visible) return
            paused = !visible
            if (visible) {
                _surfaceView.onResume()
                _controller.resume()
            } else {
                _controller.pause()
                _surfaceView.onPause()
            }
        }

        override fun onOffsetsChanged(
            xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float,
            xPixelOffset: Int, yPixelOffset: Int
        ) {
            offset = xOffset
            if (landscapeStarted) {
                _view.viewController.landscapeController.setParallaxOffset(xOffset)
            }
        }

        override fun onComputeColors(): WallpaperColors? {
            return wallpaperColors
        }

        override fun onDestroy() {
            destroyed = true
            Host.shared.onWallpaperEngineDestroyed()
            preloadTask?.cancel()
            preloadTask = null
            _controller.dispose()
            _surfaceView.onDetached()
            super.onDestroy()
        }

        fun getController(): WallpaperController = _controller

        fun getView(): WallpaperView = _view

        fun getGlModel(): WallpaperModel = _glModel

        fun getGlSurfaceView(): GLSurfaceView = _surfaceView

        /** The GL thread of the view's renderer, made when the surface is first created. */
        fun getGlThreadController(): ThreadController = _view.renderer.getThreadController()

        fun getPaused(): Boolean = paused

        fun getSoundManager(): SoundManager {
            var manager = _soundManager
            if (manager == null) {
                manager = AndroidSoundManager(this@Wallpaper, "sound")
                _soundManager = manager
            }
            return manager
        }

        fun setWallpaperColors(colors: WallpaperColors) {
            wallpaperColors = colors
        }

        /**
         * Runs on the GL thread once the host is ready: the engine's model (its location lives on
         * this thread) and the landscape's context over the view's renderer.
         */
        fun initializeStage() {
            _glModel = WallpaperModel()
            val context = LandscapeContext(_view.renderer, _glModel.momentModel, getSoundManager())
            // The app's landscapes are built from the registry, as for the window's context.
            ProviderRegistry.instance.registerPackageProviders(context)
            _landscapeContext = context
        }

        /** Makes the controller's renderer before the location and landscape load. */
        fun prepare() {
            _controller.createRenderer()
        }

        /** The preloaded landscape goes into the view, and the controller takes over once GL is ready. */
        fun startLandscape() {
            val task = checkNotNull(preloadTask)
            _view.viewController.initLandscape(checkNotNull(task.landscape))
            preloadTask = null
            landscapeStarted = true
            _controller.onGlReady()
        }

        /** The preload is what listens until the host is ready; it is done with once the host is. */
        fun unsubscribeListeners() {
        }

        /**
         * The GL surface view of the engine: it draws on the engine's surface holder, since a
         * wallpaper has no window of its own to lay a view in.
         */
        inner class EngineSurfaceView : GLSurfaceView(this@Wallpaper) {
            override fun getHolder(): SurfaceHolder {
                return surfaceHolder
            }

            fun onDetached() {
                super.onDetachedFromWindow()
            }
        }
    }
}
