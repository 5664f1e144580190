package rs.core.task

import platform.ExecutionMode
import app.core.ReadinessCheck

/**
 * A null task counts as already ready.
 */
class TaskReadyWaiter(val task: Task2?) : ReadinessCheck() {


    /**
     * Returns true if this ReadinessCheck represent operation is ready.
     */
    override fun isReady(): Boolean {
        if (task == null) {
            return true
        }

        return task.isFinished
    }

    /**
     * Runs specific [onReady] task when this ReadinessCheck represented operation is ready.
     * If operation is currently not ready this should start it and run [onReady] when
     * it has completed.
     */
    override fun whenReady(onReady: ExecutionMode) {
        if (task == null) {
            onReady.run()
            return
        }
        if (task.isFinished) {
            onReady.run()
            return
        }

        // The listener is registered before start(), so a task that finishes synchronously during
        // start() still triggers onReady.
        task.onFinishSignal.addFunctionDeferred {
            onReady.run()
            true
        }

        // A task that was started earlier and is still running is not started again; onReady waits
        // for its finish signal.
        if (!task.isStarted) {
            task.start()
        }

    }
}
