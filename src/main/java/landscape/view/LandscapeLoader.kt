package landscape.view

import app.landscape.task.OpenLandscapeTask as UriOpenTask
import landscape2.OpenLandscapeTask
import rs.core.task.Task2
import rs.core.task.ThreadSwitchTask

/**
 * Loads landscapes into the main screen: the task runs under the wait screen (shown at once when
 * isNew), and a landscape uri it opened is then shown in the screen's landscape nest.
 */
class LandscapeLoader(private val view: LandscapeGlView) {

    fun load(task: Task2, isNew: Boolean) {
        task.onFinishSignal.listenOnce {
            onLoadFinish(task, isNew)
        }
        view.waitScreenController.addTask(task, isNew)
    }

    private fun onLoadFinish(task: Task2, isNew: Boolean) {
        if (!task.isSuccess) return
        // A uri opened on another thread comes wrapped in the thread switch.
        val target = (task as? ThreadSwitchTask)?.getTarget() ?: task
        val state = (target as? UriOpenTask)?.state ?: return
        val info = state.info ?: return
        if (!state.isReady) return
        val openTask = OpenLandscapeTask(view.getRootContainer().landscapeNest, info.id)
        view.waitScreenController.addTask(openTask, isNew)
    }
}
