package rs.core.task

/**
 * Carries the task it reports, under the fixed event name "newTask".
 */
class NewTaskEvent(task: Task2) : TaskEvent(TASK_NAME) {

    private val task: Task2 = task

    override fun getTask(): Task2 {
        return task
    }

    companion object {
        private val TASK_NAME = "newTask"
    }
}
