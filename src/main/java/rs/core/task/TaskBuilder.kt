package rs.core.task

/**
 * Makes the task to run, when it is time to run it.
 */
fun interface TaskBuilder {
    fun build(): Task2
}
