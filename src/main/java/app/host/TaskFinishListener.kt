/*
 * When a task finishes, passes that finished task to Host.loadData.
 */
package app.host

import rs.core.task.Task2
import rs.core.task.TaskEvent

class TaskFinishListener : Task2.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        Host.loadData(event.task)
    }
}
