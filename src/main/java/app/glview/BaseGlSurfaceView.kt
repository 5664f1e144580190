package app.glview

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Base for the app's GL surface views, so shared setup can live in one place.
 *
 * Where the host gives the view no GL surface (the JVM host, Robolectric), no GL thread would ever
 * call the renderer. The view then drives the renderer itself on the main looper: surface created
 * once it has a size, surface changed on each new size, and a frame every 16 ms while rendering
 * continuously (or on requestRender otherwise); queued events run there too.
 */
abstract class BaseGlSurfaceView(context: Context) : GLSurfaceView(context) {
    private val drivesFrames = Build.FINGERPRINT == "robolectric"
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mainRenderer: Renderer? = null
    private var renderMode = RENDERMODE_CONTINUOUSLY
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
        mainRenderer = renderer
        updateDrivenSurface()
    }

    override fun setRenderMode(renderMode: Int) {
        if (mainRenderer == null) {
            super.setRenderMode(renderMode)
            return
        }
        this.renderMode = renderMode
        if (renderMode == RENDERMODE_CONTINUOUSLY) postFrame(FRAME_MS)
    }

    override fun getRenderMode(): Int {
        return if (mainRenderer == null) super.getRenderMode() else renderMode
    }

    override fun requestRender() {
        if (mainRenderer == null) {
            super.requestRender()
            return
        }
        postFrame(0L)
    }

    override fun queueEvent(r: Runnable) {
        if (mainRenderer == null) {
            super.queueEvent(r)
            return
        }
        mainHandler.post(r)
    }

    override fun onPause() {
        super.onPause()
        if (mainRenderer == null) return
        isPaused = true
        mainHandler.removeCallbacks(frame)
        isFramePosted = false
    }

    override fun onResume() {
        super.onResume()
        if (mainRenderer == null) return
        isPaused = false
        if (renderMode == RENDERMODE_CONTINUOUSLY) postFrame(FRAME_MS)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (mainRenderer != null) updateDrivenSurface()
    }

    override fun onDetachedFromWindow() {
        mainHandler.removeCallbacks(frame)
        isFramePosted = false
        super.onDetachedFromWindow()
    }

    private fun updateDrivenSurface() {
        val renderer = mainRenderer ?: return
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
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

    private fun postFrame(delay: Long) {
        if (isFramePosted || isPaused || !isSurfaceCreated) return
        isFramePosted = true
        mainHandler.postDelayed(frame, delay)
    }

    private fun drawFrame() {
        val renderer = mainRenderer ?: return
        if (isPaused || !isSurfaceCreated) return
        renderer.onDrawFrame(gl)
    }

    /**
     * A wallpaper engine hands its surface to the view by these calls, with no window to lay it
     * in: where the view drives the renderer, the surface's size is the view's.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (mainRenderer == null) super.surfaceCreated(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        if (mainRenderer == null) super.surfaceChanged(holder, format, w, h) else layout(0, 0, w, h)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (mainRenderer == null) super.surfaceDestroyed(holder)
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}
