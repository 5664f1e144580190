/*
 * Wraps a function so that it runs through the controller's Deferrer. Every public call is routed
 * through controller.remove, which the main-looper controller runs inline on its own thread and
 * posts otherwise. The scheduled flag is true while no run is pending: resume clears it and defers
 * the wrapped action, and running or cancelling sets it back.
 */
package rs.core.thread

import runtime.Clock

class ThreadBoundJob(
    private var function: () -> Unit,
    private val name: String,
    controller: ThreadController?,
) {
    private val wrappedAction: () -> Unit = { runTask() }
    private var controller: ThreadController = controller ?: Clock.getCurrentController() ?: Clock.getMainThreadController()
    private var scheduled = true
    private var deferrer: Deferrer = this.controller.taskQueue

    fun schedule() {
        controller.remove { executeIfIdle() }
    }

    fun cancel() {
        controller.remove { cancelTask() }
    }

    fun flush() {
    }

    fun resume() {
        controller.remove { rescheduleTask() }
    }

    val isScheduled: Boolean
        get() = scheduled

    private fun executeIfIdle() {
        // Runs early only when a run is pending; cancelling first withdraws the deferred copy,
        // then the function is called directly.
        if(scheduled) return
        cancel()
        wrappedAction.invoke()
    }

    private fun cancelTask() {
        if(scheduled) return
        scheduled = true
        deferrer.cancel(wrappedAction)
    }

    private fun runTask() {
        // Set before invoking, so the function may call resume() to queue another run.
        scheduled = true
        function.invoke()
    }

    private fun rescheduleTask() {
        if(!scheduled) return
        scheduled = false
        if(controller.isDisposed) {
            return
        }
        deferrer.defer(wrappedAction, name)
    }

    constructor(validate: () -> Unit, name: String) : this(validate, name, null)
}
