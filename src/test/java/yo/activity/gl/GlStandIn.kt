package yo.activity.gl

import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import android.view.SurfaceHolder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowGLSurfaceView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import rs.lib.android.RsAndroidNative
import rs.core.thread.ThreadController
import rs.lib.android.bitmap.TextureUtil
import yo.activity.AppStart
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * A plain stand-in for a GL ES 3 context on the JVM host, where Robolectric turns the GL calls
 * into no-ops answering 0 or null: the state queries the renderer makes are answered as a working
 * context would (version and extension strings, sizes, compile, link and framebuffer status, fresh
 * object names); nothing is drawn. Register with @Config(shadows = [ShadowGles20::class,
 * ShadowGles30::class]); EGL14 is Robolectric's own ShadowEGL14. The calls come from the GL
 * thread that drives the frames (ShadowGlSurfaceView's, below); the tests read the counts on the main thread.
 */
@Implements(GLES20::class)
class ShadowGles20 {
    companion object {
        private var lastName = 0
        private val names = HashSet<Int>()
        private val uniforms = HashMap<String, Int>()
        private val viewport = IntArray(4)
        private var framebuffer = 0

        /** GL calls made, for the tests that check frames were drawn. */
        @JvmStatic @Volatile
        var callCount = 0L

        /** Draw calls made (glDrawArrays, glDrawElements): frames that reached the screen. */
        @JvmStatic @Volatile
        var drawCount = 0L

        internal fun newNames(n: Int, out: IntArray, offset: Int) {
            callCount++
            for (i in 0 until n) {
                out[offset + i] = ++lastName
                names.add(lastName)
            }
        }

        @JvmStatic @Implementation
        fun glGetString(name: Int): String? = when (name) {
            GLES20.GL_VERSION -> "OpenGL ES 3.0 (stand-in)"
            GLES20.GL_EXTENSIONS -> "GL_OES_vertex_array_object GL_EXT_color_buffer_half_float GL_OES_texture_half_float"
            GLES20.GL_SHADING_LANGUAGE_VERSION -> "OpenGL ES GLSL ES 3.00"
            GLES20.GL_VENDOR, GLES20.GL_RENDERER -> "stand-in"
            else -> null
        }

        @JvmStatic @Implementation
        fun glGetIntegerv(pname: Int, params: IntArray, offset: Int) {
            when (pname) {
                GLES20.GL_MAX_TEXTURE_SIZE -> params[offset] = 4096
                GLES20.GL_VIEWPORT -> viewport.copyInto(params, offset)
                GLES20.GL_FRAMEBUFFER_BINDING -> params[offset] = framebuffer
            }
        }

        @JvmStatic @Implementation
        fun glViewport(x: Int, y: Int, width: Int, height: Int) {
            callCount++
            intArrayOf(x, y, width, height).copyInto(viewport)
        }

        @JvmStatic @Implementation
        fun glBindFramebuffer(target: Int, id: Int) {
            framebuffer = id
        }

        @JvmStatic @Implementation
        fun glGenTextures(n: Int, out: IntArray, offset: Int) = newNames(n, out, offset)

        @JvmStatic @Implementation
        fun glGenBuffers(n: Int, out: IntArray, offset: Int) = newNames(n, out, offset)

        @JvmStatic @Implementation
        fun glGenFramebuffers(n: Int, out: IntArray, offset: Int) = newNames(n, out, offset)

        @JvmStatic @Implementation
        fun glGenRenderbuffers(n: Int, out: IntArray, offset: Int) = newNames(n, out, offset)

        @JvmStatic @Implementation
        fun glCreateShader(type: Int): Int = IntArray(1).also { newNames(1, it, 0) }[0]

        @JvmStatic @Implementation
        fun glCreateProgram(): Int = IntArray(1).also { newNames(1, it, 0) }[0]

        @JvmStatic @Implementation
        fun glIsTexture(id: Int): Boolean = names.contains(id)

        @JvmStatic @Implementation
        fun glIsBuffer(id: Int): Boolean = names.contains(id)

        @JvmStatic @Implementation
        fun glIsFramebuffer(id: Int): Boolean = names.contains(id)

        @JvmStatic @Implementation
        fun glGetShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) {
            params[offset] = GLES20.GL_TRUE
        }

        @JvmStatic @Implementation
        fun glGetProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
            params[offset] = GLES20.GL_TRUE
        }

        @JvmStatic @Implementation
        fun glGetShaderInfoLog(shader: Int): String = ""

        @JvmStatic @Implementation
        fun glGetProgramInfoLog(program: Int): String = ""

        @JvmStatic @Implementation
        fun glCheckFramebufferStatus(target: Int): Int = GLES20.GL_FRAMEBUFFER_COMPLETE

        /** Every uniform name is found, each at its own location. */
        @JvmStatic @Implementation
        fun glGetUniformLocation(program: Int, name: String): Int = uniforms.getOrPut(name) { uniforms.size }

        @JvmStatic @Implementation
        fun glDrawArrays(mode: Int, first: Int, count: Int) {
            callCount++
            drawCount++
        }

        @JvmStatic @Implementation
        fun glDrawElements(mode: Int, count: Int, type: Int, offset: Int) {
            callCount++
            drawCount++
        }
    }
}

@Implements(GLES30::class)
class ShadowGles30 {
    companion object {
        private val arrays = HashSet<Int>()

        @JvmStatic @Implementation
        fun glGenVertexArrays(n: Int, out: IntArray, offset: Int) {
            ShadowGles20.newNames(n, out, offset)
            for (i in 0 until n) arrays.add(out[offset + i])
        }

        @JvmStatic @Implementation
        fun glIsVertexArray(id: Int): Boolean = arrays.contains(id)
    }
}

/**
 * The native library's GL side (rslibMp, not on the JVM host): buffer and texture uploads draw
 * nothing, and a spine manager handle is consistent. Its classes must be instrumented:
 * @Config(instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"]).
 */
@Implements(RsAndroidNative::class)
class ShadowRsAndroidNative {
    @Implementation
    fun glBufferDataF(target: Int, size: Long, data: FloatArray, usage: Int) {
        ShadowGles20.callCount++
    }

    @Implementation
    fun glBufferDataS(target: Int, size: Long, data: ShortArray, usage: Int) {
        ShadowGles20.callCount++
    }

    @Implementation
    fun onTextureLoad(textureId: Int, width: Int, height: Int, format: Int) {
        ShadowGles20.callCount++
    }

    @Implementation
    fun checkConsistency(handle: Long): Boolean = true
}

/**
 * GLSurfaceView's GL thread, which the JVM host lacks (it gives the view no GL surface, so no GL
 * thread would ever call the renderer): the view's renderer is driven on a GL thread of its own,
 * apart from the UI thread as on a device: surface created once the view has a size, surface
 * changed on each new size, and a frame every 16 ms while rendering continuously (or on
 * requestRender otherwise); queued events run there too. As the platform's, onPause returns once that
 * thread has taken the pause, and onDetachedFromWindow once it has ended. A wallpaper engine hands its surface to
 * the view by the surface calls, with no window to lay it in: the surface's size is the view's.
 * Registered for every test in robolectric.properties.
 */
@Implements(GLSurfaceView::class)
class ShadowGlSurfaceView : ShadowGLSurfaceView() {
    @RealObject
    private lateinit var view: GLSurfaceView
    private var glThread: HandlerThread? = null
    private lateinit var glHandler: Handler
    private var drivenRenderer: GLSurfaceView.Renderer? = null
    @Volatile
    private var drivenRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY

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
        if (drivenRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) postFrame(FRAME_MS)
    }

    @Implementation
    fun setRenderer(renderer: GLSurfaceView.Renderer) {
        val thread = HandlerThread("GLThread")
        thread.start()
        glThread = thread
        glHandler = Handler(thread.looper)
        drivenRenderer = renderer
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateDrivenSurface() }
        updateDrivenSurface()
    }

    @Implementation
    fun setRenderMode(renderMode: Int) {
        if (drivenRenderer == null) return real().setRenderMode(renderMode)
        drivenRenderMode = renderMode
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) glHandler.post { postFrame(FRAME_MS) }
    }

    @Implementation
    fun getRenderMode(): Int = if (drivenRenderer == null) real().getRenderMode() else drivenRenderMode

    @Implementation
    fun requestRender() {
        if (drivenRenderer == null) return real().requestRender()
        glHandler.post { postFrame(0L) }
    }

    @Implementation
    fun queueEvent(r: Runnable) {
        if (drivenRenderer == null) return real().queueEvent(r)
        glHandler.post(r)
    }

    @Implementation
    override fun onPause() {
        if (drivenRenderer == null) return
        // as the platform's: returns once the GL thread has taken the pause (a frame under way ends first), or has ended
        val taken = CountDownLatch(1)
        val posted = glHandler.post {
            isPaused = true
            glHandler.removeCallbacks(frame)
            isFramePosted = false
            taken.countDown()
        }
        if (posted) taken.await()
    }

    @Implementation
    override fun onResume() {
        if (drivenRenderer == null) return
        glHandler.post {
            isPaused = false
            if (drivenRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) postFrame(FRAME_MS)
        }
    }

    @Implementation
    fun onDetachedFromWindow() {
        glThread?.let {
            glHandler.removeCallbacks(frame)
            it.quitSafely()
            // as the platform's: returns once the GL thread has ended
            it.join()
        }
        real().onDetachedFromWindow()
    }

    @Implementation
    fun surfaceCreated(holder: SurfaceHolder) {
        if (drivenRenderer == null) real().surfaceCreated(holder)
    }

    @Implementation
    fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        if (drivenRenderer == null) real().surfaceChanged(holder, format, w, h) else view.layout(0, 0, w, h)
    }

    @Implementation
    fun surfaceDestroyed(holder: SurfaceHolder) {
        if (drivenRenderer == null) real().surfaceDestroyed(holder)
    }

    /** Called on the UI thread: the GL thread makes or resizes the surface for the view's size. */
    private fun updateDrivenSurface() {
        val w = view.width
        val h = view.height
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
            if (drivenRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) postFrame(FRAME_MS) else postFrame(0L)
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

    private fun real() = reflector(GlSurfaceViewReflector::class.java, view)

    /** GLSurfaceView's own methods, for a view with no renderer set. */
    @ForType(GLSurfaceView::class)
    private interface GlSurfaceViewReflector {
        @Direct fun setRenderMode(renderMode: Int)
        @Direct fun getRenderMode(): Int
        @Direct fun requestRender()
        @Direct fun queueEvent(r: Runnable)
        @Direct fun onDetachedFromWindow()
        @Direct fun surfaceCreated(holder: SurfaceHolder)
        @Direct fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int)
        @Direct fun surfaceDestroyed(holder: SurfaceHolder)
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}

/** The pixel conversion before a texture upload; with no pixel output the bytes stay as read. */
@Implements(TextureUtil::class)
class ShadowTextureUtil {
    @Implementation
    fun convert_argb_to_rgba(bytes: ByteArray, keyColor: Int) {
    }
}

/**
 * Runs [block] on the GL thread (the landscape's and the stage's, e.g. landscape.threadController),
 * as the app's own input reaches them there, and returns its result; the main looper runs meanwhile.
 */
fun <T> onGlThread(thread: ThreadController, block: () -> T): T {
    val result = AtomicReference<Result<T>>()
    thread.post { result.set(runCatching(block)) }
    AppStart.runMainLooper(10000) { result.get() != null }
    return checkNotNull(result.get()) { "the GL thread did not run it" }.getOrThrow()
}
