package rs.core.thread

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import platform.ExecutionMode
import rs.core.event.FunctionSignal
import rs.lib.thread.AbstractGLThreadController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The controller of the thread that draws a GLSurfaceView, made on that thread when its surface is
 * created. Work is posted with the view's queueEvent; when the frames are driven from a looper
 * thread instead (no GL thread of its own), work goes through that looper. It registers itself for
 * its thread unless that thread already has a controller (the main looper's).
 */
class GlThreadController(private val glSurfaceView: GLSurfaceView) : AbstractGLThreadController() {
    private val ownThread: Thread = Thread.currentThread()
    private val looperHandler: Handler? = Looper.myLooper()?.let { Handler(it) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val registered: Boolean
    private val pendingRunnables: MutableMap<() -> Unit, Runnable> = java.util.Collections.synchronizedMap(HashMap())
    private val deferrer = Deferrer(this)

    init {
        registered = ThreadControllerRegistry.getController(ownThread) == null
        if (registered) {
            ThreadControllerRegistry.register(this, ownThread)
        }
    }

    private fun postRunnable(r: Runnable) {
        val h = looperHandler
        if (h != null) {
            h.post(r)
        } else {
            glSurfaceView.queueEvent(r)
        }
    }

    override fun clear() = Unit

    /**
     * Stops the controller; with wait, from another thread, the work already posted runs first
     * (for at most STOP_WAIT_MS).
     */
    override fun stop(wait: Boolean) {
        setPaused(true)
        if (wait && Thread.currentThread() !== ownThread) {
            val done = CountDownLatch(1)
            postRunnable(Runnable { done.countDown() })
            done.await(STOP_WAIT_MS, TimeUnit.MILLISECONDS)
        }
        dispose()
    }

    override fun enqueue(lambda: () -> Unit) {
        // Only removes an earlier delayed post of this lambda.
        val r = pendingRunnables.remove(lambda) ?: return
        mainHandler.removeCallbacks(r)
    }

    override fun cancel(lambda: () -> Unit) {
        postRunnable(Runnable { lambda.invoke() })
    }

    override val eventDispatcher: FunctionSignal?
        get() = null

    override fun dispose() {
        synchronized(pendingRunnables) {
            pendingRunnables.values.forEach { mainHandler.removeCallbacks(it) }
            pendingRunnables.clear()
        }
        if (registered) {
            ThreadControllerRegistry.unregister(ownThread)
        }
    }

    override val taskQueue: Deferrer
        get() = deferrer

    override fun remove(lambda: () -> Unit) {
        // Runs inline on the owning thread, else posts it there.
        if (Thread.currentThread() === ownThread) {
            lambda.invoke()
        } else {
            cancel(lambda)
        }
    }

    override fun setExecutionMode(runnable: ExecutionMode) {
        postRunnable(Runnable { runnable.run() })
    }

    override fun enqueueDelayed(lambda: () -> Unit, delay: Long) {
        // The delay is kept on the main looper; when it ends the lambda is posted to this thread.
        val old = pendingRunnables.remove(lambda)
        if (old != null) {
            mainHandler.removeCallbacks(old)
        }
        val r = Runnable {
            pendingRunnables.remove(lambda)
            cancel(lambda)
        }
        pendingRunnables[lambda] = r
        mainHandler.postDelayed(r, delay)
    }

    companion object {
        private const val STOP_WAIT_MS = 2000L
    }
}
