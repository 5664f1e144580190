package rs.core.task

import runtime.Clock

/**
 * A task whose body runs in the background and that gives a result once it is done.
 */
abstract class ResultTask<T> : ScopedTask(Clock.taskScope()) {

    abstract fun produceResult(): T?
}
