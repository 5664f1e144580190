/*
 * Builds a landscape import task from a URI and, once it finishes, opens and selects the imported
 * landscape in the main fragment. build wraps the URI string in a ValriRaTask and attaches a
 * finish listener right away. The listener reads the task's result as a landscape path, queues an
 * OpenLandscapeTask on the controller's task queue and then posts the selection to the main
 * thread.
 */
package app.debug

import android.net.Uri
import app.system.SystemContext
import landscape2.OpenLandscapeTask
import valrira.ValriRaTask
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel

class ImportTaskFactory(private val uri: Uri, private val mainFragment: MainFragment) : TaskBuilder {

    override fun build(): Task2 {
        val path = uri.toString()
        val importTask = ValriRaTask(path)
        val onFinishSignal = importTask.onFinishSignal
        onFinishSignal.addListenerNow(ImportFinishListener(importTask, mainFragment))
        return importTask
    }

    private class ImportFinishListener(
        private val task: ValriRaTask,
        private val mainFragment: MainFragment
    ) : ObjectEventListener<Any?> {
        private fun onImportFinished(e: TaskEvent) {
            val landscapePath = task.result
            // A null result counts as a failure and is logged. That check runs before the cancel
            // and dispose checks, so a cancelled task with no result is still logged as an error.
            if (landscapePath == null) {
                rs.core.severe("landscape import error")
                return
            }

            if (task.isCancelled) return
            if (mainFragment.isDisposed()) return

            // Stops any import task the fragment still reports as running before the opening task
            // is queued.
            mainFragment.getImportTask()?.let {
                if (it.isRunning) {
                    it.cancel()
                }
            }
            rs.core.print("MainFragment", "importing landscape finished - $landscapePath")
            val landscapeContext = mainFragment.win.getController().getStage().getLandscape().getContext()
            val task = OpenLandscapeTask(landscapeContext, landscapePath)
            mainFragment.setOpenTask(task)
            // replaceContext is turned off after the task is handed to setOpenTask but before it
            // joins the queue.
            task.replaceContext = false
            mainFragment.win.getController().getTaskQueue().add(task, true)

            // The selection runs later on the main thread. By then the fragment may be disposed,
            // which is why selectImportedLandscape checks again.
            SystemContext.get().getMainThread().post {
                selectImportedLandscape(landscapePath)
            }
        }

        private fun selectImportedLandscape(landscapeId: String) {
            if (mainFragment.isDisposed()) {
                return
            }
            val locationId = mainFragment.win.getLocationModel().getLocation().getId()
            // checkNotNull throws if the current location has no id.
            YoModel.landscapeManager.selectLandscape(checkNotNull(locationId), landscapeId)
        }

        override fun onEvent(value: Any?) {
            onImportFinished(value as TaskEvent)
        }
    }
}
