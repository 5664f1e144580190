/*
 * Finish listener for a purge task that only logs. The cast throws ClassCastException if the event
 * value isn't a TaskEvent.
 */
package app.debug

import rs.core.event.ObjectEventListener
import rs.core.task.TaskEvent

class PurgeFinishListener : ObjectEventListener<Any> {

    private fun onPurgeFinished(e: TaskEvent) {
        rs.core.print("FilePurgeManager.runningFileTasks.finish")
    }

    override fun onEvent(value: Any) {
        onPurgeFinished(value as TaskEvent)
    }
}
