/*
 * Turns a task event into a callback: when the Spine load task ends successfully and uncancelled,
 * its SpineObject is passed on; otherwise nothing is called.
 */
package app.village

import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

class SpineLoadListener(private val task: SpineLoadTask, private val callback: (SpineObject) -> Unit) :
    ObjectEventListener<Any?> {
    fun onLoadComplete(value: TaskEvent) {
        if (task.isCancelled || !task.isSuccess) {
            return
        }
        val spineObject = checkNotNull(task.obj)
        callback(spineObject)
    }

    override fun onEvent(e: Any?) {
        onLoadComplete(e as TaskEvent)
    }
}
