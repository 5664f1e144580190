/*
 * Exposes GL data-type constants and thin wrappers around GLES20 calls, plus an error check that
 * reports the pending GL error through severe.
 */
package app.render.gl

import android.opengl.GLES20
import android.opengl.GLU
import rs.core.severe

object GlUtils {
    private const val FLOAT_TYPE: Int = GLES20.GL_FLOAT

    // GL_HALF_FLOAT_OES
    private const val HALF_FLOAT_TYPE: Int = 36193
    private const val UNSIGNED_BYTE_TYPE: Int = GLES20.GL_UNSIGNED_BYTE

    val floatType: Int
        @JvmName("floatTypeValue") get() = FLOAT_TYPE

    val instance: GlUtils
        get() = this

    fun getFloatType(): Int = FLOAT_TYPE

    fun glDisable(cap: Int) {
        GLES20.glDisable(cap)
    }

    fun glViewport(x: Int, y: Int, width: Int, height: Int) {
        GLES20.glViewport(x, y, width, height)
    }

    val halfFloatType: Int
        get() = HALF_FLOAT_TYPE

    val unsignedByteType: Int
        get() = UNSIGNED_BYTE_TYPE

    /**
     * glGetError returns and clears a single error flag, so one call reports at most one pending
     * error.
     */
    @JvmStatic
    fun checkError(text: String) {
        val glError = GLES20.glGetError()
        if (glError != 0) {
            severe("$text, glError ${errorToString(glError)}")
        }
    }

    /**
     * Formats the numeric code, followed by the quoted GLU description when GLU returns a
     * non-empty one.
     */
    private fun errorToString(error: Int): String {
        val sb = StringBuilder()
        sb.append("$error")
        val msg = GLU.gluErrorString(error)
        if (msg != null && "" != msg) {
            sb.append(" \"$msg\"")
        }
        return sb.toString()
    }
}
