package rs.core.task

/**
 * A CompositeTask that limits the number of active tasks to [maxParallel].
 * Others wait in a queue.
 */
class ThrottledTask(private var maxParallel: Int) : CompositeTask() {

    private val pendingTasks = arrayListOf<Task2>()

    /**
     * The limit is checked against children.size, so each finished child must be removed from
     * children, otherwise queued tasks never start.
     */
    fun submit(task: Task2) {
        threadController.start()
        if (children.size < maxParallel) {
            // Run directly
            add(task, false)
        } else {
            // Queue for later
            pendingTasks.add(task)
        }
    }

    override fun doChildFinish(childTask: Task2) {
        if (pendingTasks.isEmpty()) {
            return
        }

        // Queued tasks start in FIFO order, and each finished child starts at most one queued
        // task.
        val nextTask = pendingTasks.removeAt(0)
        add(nextTask, false)
    }
}
