package app.glview

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.SurfaceHolder
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Base for the app's GL surface views, so shared setup can live in one place.
 *
 * Where the host gives the view no GL surface (the JVM host, Robolectric), no GL thread would ever
 * call the renderer. The view then drives the renderer itself on a GL thread of its own, as
 * GLSurfaceView's GL thread is apart from the UI thread: surface created once it has a size,
 * surface changed on each new size, and a frame every 16 ms while rendering continuously (or on
 * requestRender otherwise); queued events run there too.
 */
abstract class BaseGlSurfaceView(context: Context) : GLSurfaceView(context) {
    private val drivesFrames = Build.FINGERPRINT == "robolectric"
    private var glThread: HandlerThread? = null
    private lateinit var glHandler: Handler
    private var drivenRenderer: Renderer? = null
    @Volatile
    private var renderMode = RENDERMODE_CONTINUOUSLY

    // GL thread state
    private var isSurfaceCreated = false
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var isPaused = false
    private var isFramePosted = false
    private val gl: GL10 = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, method, _ ->
        when (method.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            java.lang.Float.TYPE -> 0f
            else -> null
        }
    } as GL10
    private val config = object : EGLConfig() {}
    private val frame = Runnable {
        isFramePosted = false
        drawFrame()
        if (renderMode == RENDERMODE_CONTINUOUSLY) postFrame(FRAME_MS)
    }

    override fun setRenderer(renderer: Renderer) {
        if (!drivesFrames) {
            super.setRenderer(renderer)
            return
        }
        val thread = HandlerThread("GLThread")
        thread.start()
        glThread = thread
        glHandler = Handler(thread.looper)
        drivenRenderer = renderer
        updateDrivenSurface()
    }

    override fun setRenderMode(renderMode: Int) {
        if (drivenRenderer == null) {
            super.setRenderMode(renderMode)
            return
        }
        this.renderMode = renderMode
        if (renderMode == RENDERMODE_CONTINUOUSLY) glHandler.post { postFrame(FRAME_MS) }
    }

    override fun getRenderMode(): Int {
        return if (drivenRenderer == null) super.getRenderMode() else renderMode
    }

    override fun requestRender() {
        if (drivenRenderer == null) {
            super.requestRender()
            return
        }
        glHandler.post { postFrame(0L) }
    }

    override fun queueEvent(r: Runnable) {
        if (drivenRenderer == null) {
            super.queueEvent(r)
            return
        }
        glHandler.post(r)
    }

    override fun onPause() {
        super.onPause()
        if (drivenRenderer == null) return
        glHandler.post {
            isPaused = true
            glHandler.removeCallbacks(frame)
            isFramePosted = false
        }
    }

    override fun onResume() {
        super.onResume()
        if (drivenRenderer == null) return
        glHandler.post {
            isPaused = false
            if (renderMode == RENDERMODE_CONTINUOUSLY) postFrame(FRAME_MS)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (drivenRenderer != null) updateDrivenSurface()
    }

    override fun onDetachedFromWindow() {
        glThread?.let {
            glHandler.removeCallbacks(frame)
            it.quitSafely()
        }
        super.onDetachedFromWindow()
    }

    /** Called on the UI thread: the GL thread makes or resizes the surface for the view's size. */
    private fun updateDrivenSurface() {
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        glHandler.post {
            val renderer = drivenRenderer ?: return@post
            if (!isSurfaceCreated) {
                isSurfaceCreated = true
                renderer.onSurfaceCreated(gl, config)
            }
            if (w != surfaceWidth || h != surfaceHeight) {
                surfaceWidth = w
                surfaceHeight = h
                renderer.onSurfaceChanged(gl, w, h)
            }
            if (renderMode == RENDERMODE_CONTINUOUSLY) postFrame(FRAME_MS) else postFrame(0L)
        }
    }

    private fun postFrame(delay: Long) {
        if (isFramePosted || isPaused || !isSurfaceCreated) return
        isFramePosted = true
        glHandler.postDelayed(frame, delay)
    }

    private fun drawFrame() {
        val renderer = drivenRenderer ?: return
        if (isPaused || !isSurfaceCreated) return
        renderer.onDrawFrame(gl)
    }

    /**
     * A wallpaper engine hands its surface to the view by these calls, with no window to lay it
     * in: where the view drives the renderer, the surface's size is the view's.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (drivenRenderer == null) super.surfaceCreated(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        if (drivenRenderer == null) super.surfaceChanged(holder, format, w, h) else layout(0, 0, w, h)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (drivenRenderer == null) super.surfaceDestroyed(holder)
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}
