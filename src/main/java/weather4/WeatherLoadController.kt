/*
 * Loads current weather for locations on demand and turns stored records into display values.
 * loadWeather keys one ForecastLoadTask per resolved id and submits it to a shared ThrottledTask.
 * When a forecast task finishes, finishedSignal fires with its id if that id is still tracked.
 * getWeather then reads the weather store, formats the temperature, and picks an icon based on
 * whether the sun is below the horizon. Public methods other than dispose and removeStaleEntries
 * check the thread first.
 */
package weather4

import app.location2.LocationCache
import app.location2.LocationInfo
import app.time.TimeUtils
import app.weather2.AppSettings
import app.weather2.ForecastLoadTask
import app.weather2.WeatherFormatter
import app.weather2.WeatherIconPicker
import debug.DebugFlags
import astro.SolarPositionCalc
import rs.core.debug
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.task.TaskEvent
import rs.core.task.ThrottledTask
import app.analytics.Analytics2
import weather2.CurrentWeather
import weather2.WeatherRecord
import yo.lib.mp.model.YoModel

class WeatherLoadController {
    private var loadTask: ThrottledTask? = null
    val finishedSignal = FunctionSignal()
    private val loadTasks = HashMap<String, ForecastLoadTask>()

    private val iconCalculator = WeatherIconPicker()

    /**
     * Created on the first isCooling call and then reused; setTime changes its state on each call.
     */
    private val trendProvider = lazy {
        createTrendModel()
    }

    private val trendModel
        get() = trendProvider.value

    /**
     * Clearing loadTask when the throttled task finishes makes the next loadWeather create and
     * start a new one.
     */
    private val taskFinishedListener: (Event) -> Unit = { e ->
        clearLoadTask(e)
    }

    private val weatherFinishedListener: (Any?) -> Unit = { e ->
        onWeatherTaskFinished(e as Event)
    }

    fun dispose() {
        finishedSignal.clear()
        // Only listeners are disconnected; no task is cancelled.
        for (item in loadTasks.entries) {
            item.value.onFinishSignal.disconnectFunction(weatherFinishedListener)
        }
        loadTasks.clear()

        loadTask?.let {
            it.onFinishSignal.disconnectFunction(taskFinishedListener)
            loadTask = null
        }
    }


    fun getWeather(resolvedId: String): Weather? {
        Analytics2.checkThread()
        val weatherModel = getWeatherModel(resolvedId) ?: return null
        if (!weatherModel.hasWeather) return null
        val weather = weatherModel as CurrentWeather
        val moment = weather.momentWeather
        val temperatureText = WeatherFormatter.formatAirTemperature(moment, false)
        // Returns null when the record is missing, has no weather, or the location is not in
        // LocationCache.
        val location = LocationCache.findInfo(resolvedId) ?: return null
        val cooling = isCooling(TimeUtils.now(), location)
        val iconIndex = iconCalculator.iconCodeForDisplay(moment, cooling)
        return Weather(
            temperatureText,
            iconIndex,
            isUpdated = weather.isUpdated(),
        )
    }

    fun needsReload(resolvedId: String): Boolean {
        Analytics2.checkThread()
        val task = loadTasks[resolvedId] ?: return false
        // An untracked id never needs a reload, and a finished failed task always does. Otherwise
        // a record with an error or no weather does, even while its task is still running.
        if (task.isFinished() && !task.isSuccess()) return true
        val model = getWeatherModel(resolvedId) ?: return false
        return model.error != null || !model.hasWeather
    }

    fun isLoading(resolvedId: String): Boolean {
        Analytics2.checkThread()
        val task = loadTasks[resolvedId] ?: return false
        return !task.isFinished()
    }

    fun loadWeather(abstractId: String) {
        Analytics2.checkThread()
        val id = YoModel.locationManager.resolveId(abstractId)
            ?: error("Required value was null.")
        // A repeated id throws under strictChecks and is otherwise ignored.
        if (DebugFlags.strictChecks && loadTasks.containsKey(id)) {
            error("Already loaded")
        }
        if (loadTasks.containsKey(id)) return
        debug("WeatherLoadController", "loadWeather: $abstractId")
        val request = AppSettings.createRequest(abstractId, "current")
        request.expired = true
        request.clientItem = "favoriteLocations"
        val task = ForecastLoadTask(request)
        task.onFinishSignal.addFunctionDeferred(weatherFinishedListener)
        // The map is keyed by resolved id while the request is built from abstractId.
        // removeFinishedTask looks the key up through task.request.resolvedId.
        loadTasks[id] = task
        // Tasks queue into the current throttled task while one exists. A new throttled task is
        // connected and started only if it has not started yet.
        val throttledTask = loadTask ?: ThrottledTask(3).also {
            it.setName("LocationSearch.WeatherLoadTask")
        }
        throttledTask.submit(task)
        if (!throttledTask.isStarted) {
            throttledTask.onFinishSignal.connectFunction(taskFinishedListener)
            this.loadTask = throttledTask
            throttledTask.start()
        }
    }

    fun unloadWeather(resolvedId: String) {
        Analytics2.checkThread()
        val task = loadTasks[resolvedId] ?: return
        // The task still runs in the throttled queue, but its finish no longer reaches this
        // controller.
        task.onFinishSignal.disconnectFunction(weatherFinishedListener)
        loadTasks.remove(resolvedId)
    }

    fun removeStaleEntries() {
        val iterator = loadTasks.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val resolvedId = item.key
            val task = item.value
            // Unfinished tasks stay. Finished ones are dropped if they need a reload, or if their
            // record is missing or not updated.
            if (!task.isFinished()) continue
            if (needsReload(resolvedId)) {
                iterator.remove()
                continue
            }
            val model = getWeatherModel(resolvedId)
            if (model != null && model.isUpdated()) continue
            iterator.remove()
        }
    }

    private fun isCooling(time: Long, location: LocationInfo): Boolean {
        val trendModel = trendModel
        trendModel.setTime(time)
        val position2 = trendModel.getSunPosition(location.position)
        // True when the sun's elevation is below 0.
        return position2.elevation < 0.0
    }

    private fun getWeatherModel(resolvedId: String): WeatherRecord? {
        val request = AppSettings.createRequest(resolvedId, "current")

        return AppSettings.getWeatherStore().getRecord(request, false)
    }

    private fun removeFinishedTask(task: ForecastLoadTask) {
        Analytics2.checkThread()
        val resolvedId = task.request.resolvedId
        // Only the signal fires; the entry stays, so isLoading and needsReload can still report on
        // it.
        if (loadTasks.containsKey(resolvedId)) {
            finishedSignal(resolvedId)
        }
    }

    private fun clearLoadTask(event: Event) {
        Analytics2.checkThread()
        this.loadTask = null
    }

    private fun onWeatherTaskFinished(event: Event) {
        // Throws IllegalStateException for a non-TaskEvent or for an event without a task.
        check(event is TaskEvent)
        val task = event.task ?: error("Required value was null.")
        removeFinishedTask(task as ForecastLoadTask)
    }

    private fun createTrendModel(): SolarPositionCalc {
        return SolarPositionCalc()
    }
}
