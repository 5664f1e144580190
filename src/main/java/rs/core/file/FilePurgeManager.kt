/*
 * Runs one purge task at a time and holds it back while watcherTask is running, which it is while
 * watched tasks are active. Scheduling a purge cancels the previous one, and the current task is
 * cleared when it finishes. createTimeout can wrap the current purge in a TimeoutTask that reports
 * a purge timeout.
 */
package rs.core.file

import app.analytics.Logger
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TimeoutTask
import debug.DebugFlags

object FilePurgeManager {
    @JvmStatic
    val instance: FilePurgeManager
        get() = this


    val watcherTask = CompositeTask().apply { isWatcher = true }

    private var currentPurgeTask: Task2? = null

    /**
     * Preconditions: a current purge task exists and has neither started nor finished. Any breach
     * throws.
     */
    private fun startPurge() {
        p("FilePurgeManager.purge()")
        val task = currentPurgeTask ?: throw IllegalStateException("Required value was null.")
        if (task.isRunning) {
            error("purge task running")
        }
        if (task.isFinished) {
            error("purge task finished")
        }
        task.onFinishSignal.addOnce {
            p("FilePurgeManager, purge finished")
            currentPurgeTask = null
        }
        task.start()
    }

    fun createTimeout(): TimeoutTask? {
        val purgeTask = currentPurgeTask ?: return null
        // The listener fires once on the timeout's completion event. It throws in debug builds and
        // only records the exception otherwise.
        val task = TimeoutTask(5000, purgeTask)
        task.completeIfChildDone = true
        task.completionEvent.addListenerOnce(PurgeTimeoutListener())
        return task
    }

    /**
     * Only running tasks may be watched. A task that is not running is logged and rejected with an
     * exception.
     */
    fun addWatchedTask(task: Task2) {
        if (!task.isRunning) {
            Logger.logWarning("task", task.toString())
            error("Task is not running")
        }
        watcherTask.add(task)
    }

    fun schedulePurge(purgeTask: Task2) {
        // The replaced purge task is cancelled even if it has already started.
        currentPurgeTask?.cancel()
        currentPurgeTask = purgeTask
        val watcher = watcherTask
        if (!watcher.isRunning) {
            startPurge()
        } else {
            // While watched tasks run, the purge waits for the watcher to finish. That callback
            // starts the purge task only if it is still the current one, and startPurge throws if
            // the task is already finished.
            watcher.onFinishSignal.addOnce {
                if (currentPurgeTask === purgeTask) {
                    startPurge()
                }
            }
        }
    }

    private class PurgeTimeoutListener : ObjectEventListener<Any?> {

        override fun onEvent(event: Any?) {
            val e = IllegalStateException("File purge timeout")
            if (DebugFlags.debug) {
                throw e
            } else {
                Logger.recordException(e)
            }
        }
    }
}
