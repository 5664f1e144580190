/*
 * Holds an EGL context and reports whether no EGL context is current on the calling thread.
 */
package app.render.gl

import android.opengl.EGL14
import android.opengl.EGLContext

class EglContextHolder(
    private val native: EGLContext,
) {
    val isNoContext: Boolean
        get() = EGL14.eglGetCurrentContext() === EGL14.EGL_NO_CONTEXT
}
