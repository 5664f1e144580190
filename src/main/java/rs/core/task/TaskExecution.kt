/*
 * Runs an ActivatableTask in two phases. launch starts a coroutine on Dispatchers.Default that
 * calls deactivate, then postRun posts activate to the thread controller. cancel sets a volatile
 * flag that is checked both before posting and inside the posted block, and it cancels the job if
 * launch has already run.
 */
package rs.core.task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import runtime.Clock
import rs.core.thread.ThreadController

class TaskExecution(
    private val scope: CoroutineScope,
    val runnable: ActivatableTask
) {
    lateinit var job: Job
    @Volatile
    private var cancelled = false
    /**
     * Must be set before launch, since postRun reads it when the coroutine ends; ScopedTask
     * assigns it between construction and launch.
     */
    var threadController: ThreadController = Clock.threadController()

    fun cancel() {
        this.cancelled = true
        this.threadController.start()
        // cancel may come before launch, while job is still unset.
        if (this::job.isInitialized) {
            (this.job as Job).cancel()
        }
    }

    fun postRun() {
        // After cancel() nothing is posted, and a block already posted skips activation,
        // so onActivate never runs for a cancelled execution.
        if (this.cancelled) {
            return
        }
        val threadController2 = this.threadController
        threadController2.post {
            this@TaskExecution.invokeRunnable()
        }
    }

    private fun invokeRunnable() {
        if (this.cancelled) {
            return
        }
        this.runnable.activate()
    }

    fun launch() {
        job = scope.launch(Dispatchers.Default) {
            runnable.deactivate()
            postRun()
        }
    }
}
