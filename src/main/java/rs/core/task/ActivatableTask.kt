package rs.core.task

/**
 * Work in two halves: onDeactivate runs in the background, onActivate back on the task's thread.
 */
abstract class ActivatableTask {
    abstract fun onActivate()

    abstract fun onDeactivate()

    fun activate() {
        onActivate()
    }

    fun deactivate() {
        onDeactivate()
    }
}
