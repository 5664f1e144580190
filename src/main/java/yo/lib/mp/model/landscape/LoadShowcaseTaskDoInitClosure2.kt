/*
 * Finish callback that calls read() on the given LoadShowcaseTask when the task it is attached to
 * finishes.
 */
package yo.lib.mp.model.landscape

import rs.core.task.Task2
import rs.core.task.TaskEvent

class LoadShowcaseTaskDoInitClosure2 internal constructor(private val task: LoadShowcaseTask) : Task2.FinishCallback {

    override fun onFinish(event: TaskEvent) {
        task.read()
    }
}
