/*
 * Runs a pixi renderer on a GLSurfaceView and passes touch, scroll and scale input to the render
 * stage on the GL thread. Each input is queued with queueEvent and carries the latest touch copy
 * from onTouchEvent, which the gesture detectors need. The constructor sets the EGL version,
 * context factory, config chooser and renderer, in that order, before rendering starts. With
 * skipSystemPause, onPause only marks the view paused, and the real GLSurfaceView pause is put off
 * until the renderer next asks for a frame. Subclasses react to surface creation through
 * doGlSurfaceCreated and may add touch handling and disposal.
 */
package yo.lib.gl

import android.content.Context
import android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import app.android.AndroidPixiRenderer
import app.scene2.MotionEventInput
import app.analytics.Logger
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import landscape.YoStage
import app.glview.BaseGlSurfaceView
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.print
import rs.core.severe
import rs.lib.mp.pixi.MotionEvent2
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.thread.AbstractGLThreadController
import runtime.Clock
import debug.DebugFlags

abstract class AppGlSurface(context: Context) : BaseGlSurfaceView(context) {
    @JvmField
    val onSurfaceCreated = FunctionSignal()
    @JvmField
    val onTouch = FunctionSignal()
    /**
     * Set once the renderer starts; dispose only pauses the renderer's thread controller when this
     * is true.
     */
    @JvmField
    var isSurfaceCreated = false
    @JvmField
    val renderer = AndroidPixiRenderer("app", this, StageFactory())
    private lateinit var simpleGestureDetector: GestureDetectorCompat
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private var isPaused = false
    /**
     * True only while super.onPause has run through the deferred path, so onResume knows the GL
     * thread really was paused.
     */
    private var isSuperPause = false
    private val onGlSurfaceCreatedHandler: () -> Unit
    private val onPausedRender: () -> Unit
    /**
     * Written by onTouchEvent before the gesture detectors run, which is what lets the
     * checkNotNull calls in the listeners succeed.
     */
    private var currentGlEvent: MotionEvent2? = null

    init {
        simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val timestamp = System.currentTimeMillis()
                // The system reuses the original event after dispatch, so a copy travels to the GL
                // thread and is recycled there once posted.
                val hostMotionEvent = MotionEvent.obtain(e2)
                val scrollEvent = ScrollEvent(checkNotNull(currentGlEvent), MotionEventInput(hostMotionEvent, timestamp), distanceX, distanceY, 0)
                queueEvent { dispatchScrollEvent(this@AppGlSurface, scrollEvent, hostMotionEvent) }
                return true
            }

            private fun dispatchScrollEvent(host: AppGlSurface, scrollEvent: ScrollEvent, hostMotionEvent: MotionEvent) {
                host.stage.postGlEvent(scrollEvent)
                hostMotionEvent.recycle()
            }
        })
        scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // Begin, scale and end build the same event and differ only in the last argument:
                // 1, 0 and 2.
                val scaleEvent = ScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 1)
                queueEvent { dispatchScaleBeginEvent(this@AppGlSurface, scaleEvent) }
                return true
            }

            private fun dispatchScaleBeginEvent(host: AppGlSurface, scaleEvent: ScaleChangeEvent) {
                host.stage.postGlContextEvent(scaleEvent)
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val scaleEvent = ScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 2)
                queueEvent { dispatchScaleEndEvent(this@AppGlSurface, scaleEvent) }
            }

            private fun dispatchScaleEndEvent(host: AppGlSurface, scaleEvent: ScaleChangeEvent) {
                host.stage.postGlContextEvent(scaleEvent)
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scaleEvent = ScaleChangeEvent(checkNotNull(currentGlEvent), detector.focusX, detector.focusY, detector.scaleFactor, 0)
                queueEvent { dispatchScaleEvent(this@AppGlSurface, scaleEvent) }
                return true
            }

            private fun dispatchScaleEvent(host: AppGlSurface, scaleEvent: ScaleChangeEvent) {
                host.stage.postGlContextEvent(scaleEvent)
            }
        })
        // Kept as fields so dispose can unsubscribe the very same function instances it connected.
        onGlSurfaceCreatedHandler = ::onGlSurfaceCreated
        onPausedRender = ::onPausedRenderRequest
        // GLSurfaceView requires these EGL settings before setRenderer, so they must stay ahead of
        // it.
        setEGLContextClientVersion(2)
        setEGLContextFactory(EglContextFactory(renderer))
        renderer.renderRequestEvent.connectAction(onPausedRender)
        renderer.onStart.connectAction(onGlSurfaceCreatedHandler)

        // device specific GL configurations
        try {
            // All variants ask for 8-bit RGBA; two device models get a 16-bit depth buffer, with
            // stencil 1 or 8, and the rest get no depth. If this throws, the error is logged and
            // the default chooser applies.
            val phoneModel = Build.MODEL
            if (phoneModel == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else if (phoneModel.contains("TB-X605")) {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 8)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (e: Exception) {
            severe(e)
        }
        setRenderer(renderer)
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
        if (Logger.preserveEglContextOnPause) {
            preserveEGLContextOnPause = true
        }
        if (!DebugFlags.verboseChecks) {
            // Quick scale (double-tap then drag) stays enabled only when verbose checks are on.
            scaleGestureDetector.setQuickScaleEnabled(false)
        }
    }

    private fun onGlSurfaceCreated() {
        isSurfaceCreated = true
        doGlSurfaceCreated()
        onSurfaceCreated.emit(Event("created"))
    }

    private fun onPausedRenderRequest() {
        // Posted to the clock dispatcher rather than run on the render thread that raised the
        // request.
        Clock.dispatcher().post(::superPauseIfPaused)
    }

    private fun superPauseIfPaused() {
        // Acts only if onPause returned early, and acts once: later render requests see
        // isSuperPause and return.
        if (!isPaused) return
        if (isSuperPause) return

        isSuperPause = true
        super.onPause()
    }

    private class EglContextFactory(private val renderer: PixiRenderer) : GLSurfaceView.EGLContextFactory {
        override fun createContext(egl: EGL10, display: EGLDisplay, eglConfig: EGLConfig): EGLContext {
            // try an OpenGL ES 3 context first, fall back to ES 2
            val NEEDED_GLES_VERSION_2 = EGL_CONTEXT_CLIENT_VERSION
            val NEEDED_GLES_VERSION = 3
            // The attribute list holds key, value and terminator; the first try asks for client
            // version 3.
            val attribList = intArrayOf(NEEDED_GLES_VERSION_2, NEEDED_GLES_VERSION, EGL10.EGL_NONE)
            var eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList)
            // Any EGL error after the version 3 attempt triggers a second context request with
            // version 2, which is returned without a check.
            if (egl.eglGetError() == EGL10.EGL_SUCCESS) return eglContext

            eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, intArrayOf(NEEDED_GLES_VERSION_2, 2, EGL10.EGL_NONE))
            return eglContext
        }

        override fun destroyContext(egl: EGL10, display: EGLDisplay?, context: EGLContext?) {
            // The renderer is cleaned up before the context is destroyed, so its cleanup runs
            // while the context still exists.
            renderer.dispose5()
            renderer.setQualityCheck(null)

            egl.eglDestroyContext(display, context)
        }
    }

    protected abstract fun doGlSurfaceCreated()

    protected open fun doDispose() {

    }

    private fun dispatchTouchToStage(input: MotionEventInput, timestamp: Long) {
        // The copied event is recycled whether or not the stage received it, so no copy is left
        // alive when the renderer is not ready.
        if (renderer.isReady) {
            stage.dispatchRsEvent(input, timestamp)
        }
        (input.nativeEvent as MotionEvent).recycle()
    }

    fun dispose() {
        if (isSurfaceCreated) {
            renderer.threadController.setPaused(true)
        }
        doDispose()
        renderer.renderRequestEvent.unsubscribe(onPausedRender)
        renderer.onStart.unsubscribe(onGlSurfaceCreatedHandler)
        renderer.dispose5()
    }

    protected val stage: RenderStage
        /**
         * Without the JvmName, this property's getter would clash on the JVM with the explicit
         * getStage() below.
         */
        @JvmName("stageValue") get() = renderer.stage

    fun getStage(): RenderStage = stage

    /**
     * The cast throws if the renderer's controller is some other type.
     */
    val threadController: AbstractGLThreadController
        get() = renderer.threadController as AbstractGLThreadController


    fun onAppActivityResume() {
        print("AppGlSurface.onAppActivityResume()")
    }

    override fun onPause() {
        print("AppGLSurface.onPause()")
        isPaused = true
        // With skipSystemPause the GL thread keeps running until a render request triggers
        // superPauseIfPaused.
        if (Logger.skipSystemPause) return
        super.onPause()
    }

    override fun onResume() {
        print("AppGLSurface.onResume()")
        if (isPaused) {
            isPaused = false
        }
        // Trace with skipSystemPause: onPause marks the view paused, a render request calls
        // super.onPause and sets isSuperPause, and onResume then calls super.onResume and clears
        // it. With no render request in between, resume returns here because the thread never
        // paused.
        if (Logger.skipSystemPause && !isSuperPause) return
        super.onResume()
        isSuperPause = false
    }

    fun isPaused(): Boolean {
        return isPaused
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Clock.dispatcher().beginEvent()
        val timestamp = System.currentTimeMillis()
        // One copy goes to the GL thread, while the original event is passed to the detectors,
        // doTouchEvent and onTouch below.
        val hostMotionEvent = MotionEvent.obtain(event)
        val input = MotionEventInput(hostMotionEvent, timestamp)
        currentGlEvent = input
        queueEvent { dispatchTouchToStage(input, timestamp) }

        // The detectors run after currentGlEvent is set, since their listeners read it.
        simpleGestureDetector.onTouchEvent(event)
        scaleGestureDetector.onTouchEvent(event)
        val r = doTouchEvent(event)
        // The onTouch input is stamped with Clock.now(), while the GL copy uses
        // System.currentTimeMillis().
        val timestamp2 = Clock.now()
        val hostInput = MotionEventInput(event, timestamp2)
        onTouch.emit(hostInput)

        return r
    }

    /**
     * Returning true by default claims every touch sequence, so later events of the gesture keep
     * arriving.
     */
    protected open fun doTouchEvent(event: MotionEvent): Boolean {
        return true
    }


    class StageFactory : RenderStage.StageFactory {
        override fun create(renderer: PixiRenderer): RenderStage {
            // Each renderer gets its own YoStage.
            return YoStage(renderer)
        }
    }
}
