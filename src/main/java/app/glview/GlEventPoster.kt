/*
 * Implements EventPoster by handing lambdas and ExecutionMode runnables to
 * GLSurfaceView.queueEvent, so they run later on that view's GL render thread.
 */
package app.glview

import android.opengl.GLSurfaceView
import dispatch.EventPoster
import platform.ExecutionMode

class GlEventPoster : EventPoster {

    override fun postLambda(lambda: () -> Unit) {
        surfaceView.queueEvent {
            lambda()
        }
    }

    override fun postRunnable(runnable: ExecutionMode) {
        surfaceView.queueEvent {
            runnable.run()
        }
    }

    private val surfaceView: GLSurfaceView

    constructor (view: GLSurfaceView) {
        surfaceView = view
    }
}
