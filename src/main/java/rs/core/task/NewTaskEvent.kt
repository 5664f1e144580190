/*
 * A TaskEvent of type "newTask" that carries the task it announces.
 */
package rs.core.task

class NewTaskEvent(task: Task2) : TaskEvent(TASK_NAME) {

    private val myTask: Task2 = task

    override val task: Task2
        get() {
            return myTask
        }

    companion object {
        private val TASK_NAME = "newTask"
    }
}
