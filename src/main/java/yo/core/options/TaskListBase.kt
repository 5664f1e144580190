package yo.core.options

import kotlinx.serialization.json.JsonObject
import rs.core.task.CompositeTask

/**
 * A list of steps that a subclass adds in [addTasks] when the list starts, each step made from
 * [context]: the options JSON as read from the options file ([Options.json]), from which one-time
 * steps copy an earlier install's data. Null when there was none; such steps then report no need.
 */
abstract class TaskListBase : CompositeTask() {
    var context: JsonObject? = null

    protected abstract fun addTasks()

    override fun doInit() {
        addTasks()
    }
}
