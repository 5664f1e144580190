/*
 * Runs doRun on a coroutine in the given scope and completes the task back on its thread
 * controller. Each start or retry builds a TaskExecution whose onDeactivate carries the body and
 * whose onActivate carries completion: it applies a deferred error or, when isAutoFinish is set,
 * calls done once. Errors reported before activation wait in pendingError. done is posted rather
 * than applied at once, so completion happens on the thread controller.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope
import rs.core.RsError

abstract class ScopedTask(val scope: CoroutineScope) : Task2() {

    lateinit var execution: TaskExecution
    private var pendingError: RsError? = null
    private var wasDoneCalled = false
    /**
     * Set once onActivate runs; from then on errorFinish applies errors at once instead of
     * deferring them.
     */
    private var wasActivated = false
    var isAutoFinish: Boolean = true

    /**
     * Sets the flag so the auto-finish block in onActivate sees it and does not finish a second
     * time.
     */
    private fun completeDone() {
        wasDoneCalled = true
        super.done()
    }

    private fun startExecution() {
        threadController.start()

        this.execution = TaskExecution(scope, object : ActivatableTask() {
            override fun onActivate() {
                wasActivated = true
                if (this@ScopedTask.isCancelled) {
                    return
                }

                val e = pendingError
                if (e != null) {
                    super@ScopedTask.errorFinish(e)
                    return
                }
                if (!isAutoFinish) {
                    return
                }
                threadController.post {
                    // If doRun itself called done, that completeDone was posted first and set the
                    // flag, so this block skips.
                    if (!wasDoneCalled) {
                        wasDoneCalled = true
                        this@ScopedTask.done()
                    }
                }
            }

            override fun onDeactivate() {
                runBody()
            }
        })
        execution.threadController = threadController
        execution.launch()
    }

    private fun runBody() {
        doRun()
    }

    /**
     * A cancelled execution never reaches onActivate, so neither the auto-done nor a deferred
     * error follows the cancel.
     */
    override fun doCancel() {
        threadController.start()
        execution.cancel()
    }

    /**
     * Clears per-run state so the new execution starts fresh; a stale pendingError or
     * wasDoneCalled would otherwise end or block the retried run.
     */
    override fun doRetry(retry: Boolean) {
        pendingError = null
        wasDoneCalled = false
        wasActivated = false
        startExecution()
    }

    open fun doRun() {
    }

    override fun doStart() {
        startExecution()
    }

    override fun done() {
        threadController.post {
            completeDone()
        }
    }

    override fun errorFinish(error: RsError) {
        // Before activation, finishing now could end the task while doRun is still running, so the
        // error is held and onActivate applies it.
        if (isFinished || wasActivated) {
            super.errorFinish(error)
        } else {
            // kept until the execution finishes
            pendingError = error
        }
    }
}
