/*
 * Runs controller work on the Android main looper through a Handler. Immediate work is run inline
 * when the caller is already on the bound thread, and posted otherwise. Delayed work is tracked in
 * pendingRunnables, so a later request for the same lambda replaces the earlier one, and enqueue
 * withdraws it. Changes to the map happen either after a main-thread check or inside handler
 * posts.
 */
package rs.core.thread

import android.os.Handler
import android.os.Looper
import runtime.Clock
import platform.ExecutionMode
import rs.core.formatStackTrace
import rs.core.print
import rs.core.event.FunctionSignal

class MainLooperThreadController(private val mainHandler: Handler) : AbstractAndroidThreadController() {

    /**
     * Maps each caller's lambda to the Runnable actually posted, so that removeCallbacks can find
     * the Runnable from the lambda alone.
     */
    private val pendingRunnables: MutableMap<() -> Unit, Runnable> = HashMap()
    private val deferrer = Deferrer(this)

    override fun clear() = Unit

    override fun enqueue(lambda: () -> Unit) {
        Clock.getMainThreadController().start()
        // Nothing to do when the lambda has no delayed run pending.
        val mr = pendingRunnables.remove(lambda) ?: return
        mainHandler.removeCallbacks(mr)
    }

    override fun cancel(lambda: () -> Unit) {
        mainHandler.post { lambda.invoke() }
    }

    override val eventDispatcher: FunctionSignal?
        get() = null

    override fun dispose() {
        val thread = Looper.getMainLooper().thread
        ThreadControllerRegistry.unregister(thread)
    }

    override val taskQueue: Deferrer
        get() = deferrer

    override fun remove(lambda: () -> Unit) {
        if(isRunning) {
            lambda.invoke()
        }
        else {
            mainHandler.post { lambda.invoke() }
        }
    }

    override fun setExecutionMode(runnable: ExecutionMode) {
        mainHandler.post { runnable.run() }
    }

    override fun enqueueDelayed(lambda: () -> Unit, delay: Long) {
        // Captured at the call site, so a replacement log shows where the duplicate request came
        // from.
        val stackTrace = formatStackTrace()
        val action = {
            val old = pendingRunnables.remove(lambda)
            if(old != null) {
                print("same lambda, removed current runnable\nstack trace...\n" + stackTrace)
                mainHandler.removeCallbacks(old)
            }
            val current = Runnable {
                // Drops its own entry before running, so the lambda can schedule itself again from
                // inside.
                pendingRunnables.remove(lambda)
                lambda.invoke()
            }
            pendingRunnables[lambda] = current
            mainHandler.postDelayed(current, delay)
        }
        when {
            Clock.getMainThreadController().isRunning -> action()
            else -> {
                print("postDelayed(), lambda=${lambda.hashCode()}")
                mainHandler.post { action() }
            }
        }
    }
}
