package rs.core.task

/**
 * Runs one task as its only child and finishes as it does. With watcher set the task is only
 * watched (CompositeTask.isWatcher): one started elsewhere is waited for, and its error does not
 * fail this task.
 */
class SingleTaskRunner(val task: Task2) : CompositeTask() {

    @set:JvmName("setWatcherValue")
    var watcher: Boolean
        get() = isWatcher
        set(value) {
            isWatcher = value
        }

    override fun doInit() {
        add(task)
    }
}
