package yo.activity.gl

import android.opengl.GLES20
import android.opengl.GLES30
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import rs.lib.android.RsAndroidNative
import rs.core.thread.ThreadController
import rs.lib.android.bitmap.TextureUtil
import yo.activity.AppStart
import java.util.concurrent.atomic.AtomicReference

/**
 * A plain stand-in for a GL ES 3 context on the JVM host, where Robolectric turns the GL calls
 * into no-ops answering 0 or null: the state queries the renderer makes are answered as a working
 * context would (version and extension strings, sizes, compile, link and framebuffer status, fresh
 * object names); nothing is drawn. Register with @Config(shadows = [ShadowGles20::class,
 * ShadowGles30::class]); EGL14 is Robolectric's own ShadowEGL14. The calls come from the GL
 * thread that drives the frames (BaseGlSurfaceView's); the tests read the counts on the main thread.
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
