/*
 * Runs host startup as a composite task. doInit adds the model options load and then a callback
 * that appends the location steps, along with the installation-id and user-weather-cache tasks.
 * When the location cache has been attached, finishListener marks the model loaded, appends the
 * migration tasks and enqueues two background workers.
 */
package app.host.load

import app.host.Host
import app.host.InstallationIdTask
import app.locale.LocaleManager
import app.migration.MigrationPlanner
import rs.core.RsError
import rs.core.task.CallbackTask
import rs.core.task.CompositeTask
import rs.core.task.NoopTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.system.SystemContext
import weather2.UserWeatherCache
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.HandlerExecutor
import yo.host.worker.WeatherCachePurgeWorker
import yo.lib.mp.model.YoModel

class HostLoadTask : CompositeTask() {
    private val locationCache = LocationCacheSync()

    private val finishListener = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (e.task.isCancelled()) {
                // Cancellation is not expected at this point, since doInit turns it off.
                throw IllegalStateException("Host.LoadTask cancelled")
            }
            val host = Host

            host.model.onLoadFinished()
            addDataLoadTask()
            CheckShowcaseVersionWorker.enqueue(host.context)
            WeatherCachePurgeWorker.enqueue(host.context)
        }
    }

    private fun addDataLoadTask() {
        // Migration tasks are added only after onLoadFinished, so they run once the model is
        // loaded.
        val dataLoadTask = CompositeTask()
        MigrationPlanner().collectTasks(dataLoadTask)
        add(dataLoadTask)
    }

    private fun buildLocationTask() {
        // This task is started before the other children are added and marked done after them, so
        // it spans the whole building step.
        val timelineTask = NoopTask()
        timelineTask.start()
        add(timelineTask)
        addOrNot(YoModel.loadTask, false, "successive")

        val t = CallbackTask { Host.attachLocationCache(locationCache) }
        add(t, false, "successive")

        t.onFinishCallback = finishListener

        timelineTask.done()
    }

    override fun doChildFinish(childTask: Task2) {
    }

    override fun doInit() {
        setCancellable(false)
        // The flag lives in the companion object, so a second doInit on any instance in the
        // process throws.
        if (initialized) {
            throw IllegalStateException("HostLoadTask.doInit() already seen")
        }
        initialized = true
        // A startup error ends the task with a localized error, and no child tasks are added.
        if (Host.startupError != null) {
            errorFinish(RsError("error", LocaleManager.getString("Error")))
            return
        }
        val modelLoadTask = CompositeTask()
        add(modelLoadTask, true)
        modelLoadTask.addOrNot(YoModel.options.loadTask, true)

        modelLoadTask.add(CallbackTask { buildLocationTask() }, true, "successive")

        add(InstallationIdTask())

        HandlerExecutor.init(SystemContext.get().mainHandler)

        add(UserWeatherCache())
    }

    companion object {
        private var initialized = false
    }
}
