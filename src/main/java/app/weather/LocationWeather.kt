/*
 * Combines the current weather and the forecast of one location. New load tasks from both parts
 * are gathered into one shared CompositeTask, which is announced on taskSignal once it starts.
 * Change notices from both parts are recorded in PendingChanges and published on weatherSignal.
 * The alert report from the current weather is held in currentData. Loads start from the main
 * thread, while change flags are kept on the location's thread.
 */
package app.weather

import app.weather.alert.AlertReport
import app.weather2.WeatherState
import runtime.Clock
import app.location2.Location3
import app.location2.LocationLoadOptions
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.NewTaskEvent
import rs.core.task.Task2
import rs.core.task.TaskEvent

class LocationWeather(private val location: Location3) {

    val weatherSignal = FunctionSignal()
    val taskSignal = FunctionSignal()
    val dataSignal = FunctionSignal()

    val currentWeather = CurrentWeather(location)
    val forecast = ForecastWeather(location)

    /** The current weather, under the name the moment models and workers read it. */
    val current: CurrentWeather
        get() = currentWeather

    var forceUpdate = false
    /** Whether the home's weather may come from the geo location's cached records. */
    var geoLookupEnabled = false
    /**
     * Emits dataSignal with the new report only when it differs from the old one.
     */
    var currentData: AlertReport? = null
        set(value) {
            if (field == value) return
            field = value
            dataSignal.emit(value)
        }
    /**
     * The load group while it runs. LoadGroupFinishListener clears it, so the next task starts a
     * new group.
     */
    var loadGroup: CompositeTask? = null
    private var pendingChanges: PendingChanges? = null

    private val taskListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val e = value as NewTaskEvent
            addLoadTask(e.task)
        }
    }

    private val weatherListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            // The flag is published straight away, together with any flags already set through
            // getPendingChanges.
            getPendingChanges().setCurrent(true)
            publishPendingChanges()
        }
    }

    private val forecastTaskListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val e = value as NewTaskEvent
            addLoadTask(e.task)
        }
    }

    private val forecastListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            getPendingChanges().forecast = true
            publishPendingChanges()
        }
    }

    init {
        currentWeather.taskSignal.addListenerNow(taskListener)
        currentWeather.weatherSignal.addListenerNow(weatherListener)

        forecast.taskEvents.addListenerNow(forecastTaskListener)
        forecast.weatherChanged.addListenerNow(forecastListener)
    }

    /**
     * Tasks join the group while it runs. The first task after the group was cleared creates and
     * starts a new group, links its start to taskSignal and its finish to LoadGroupFinishListener.
     * A task offered to a group that has finished but not yet been cleared is dropped.
     */
    fun addLoadTask(loadTask: Task2) {
        Clock.mainThread().assertThread()

        var group = loadGroup
        if (group == null) {
            group = CompositeTask()
            group.label = "Location Weather load"
            group.setName(group.label)
            loadGroup = group
        }

        if (group.isFinished()) return
        group.add(loadTask, true, null);
        // A running group already has its listeners and has already been announced.
        if (group.isRunning()) return

        val startedGroup: CompositeTask = group
        val startCallback: (TaskEvent) -> Unit = {
            taskSignal.emit(NewTaskEvent(startedGroup))
        }

        val finishListener = LoadGroupFinishListener(group, startCallback, this)
        group.onStartSignal
            .connectFunction(startCallback)
        group.onFinishSignal
            .addListener(finishListener)
        group.start()
    }

    /**
     * Undoes addLoadTask's wiring when the group finishes and clears loadGroup.
     */
    private class LoadGroupFinishListener(
        private val group: CompositeTask,
        private val callback: (TaskEvent) -> Unit,
        private val owner: LocationWeather
    ) : ObjectEventListener<TaskEvent> {
        fun onLoadGroupFinished(value: TaskEvent) {
            group.onStartSignal
                .disconnectFunction(callback)
            group.onFinishSignal
                .unsubscribe(this)
            owner.loadGroup = null
        }

        override fun onEvent(value: TaskEvent) {
            onLoadGroupFinished(value)
        }
    }

    /**
     * pendingChanges is cleared before emitting, so flags set by listeners during the emit go into
     * a new set.
     */
    fun publishPendingChanges() {
        location.getThread().assertThread()
        val changes = pendingChanges ?: return
        val event = DeltaEvent(Event.changeType(), changes)
        pendingChanges = null
        weatherSignal.emit(event)
    }

    /**
     * The group is cancelled on the main thread, where addLoadTask runs.
     */
    fun dispose() {
        currentWeather.taskSignal.unsubscribe(taskListener)
        currentWeather.weatherSignal.unsubscribe(weatherListener)
        currentWeather.dispose()

        forecast.taskEvents.unsubscribe(forecastTaskListener)
        forecast.weatherChanged.unsubscribe(forecastListener)
        forecast.stop()

        Clock.mainThread().post {
            val group = loadGroup
            if (group != null && group.isRunning()) {
                group.cancel()
            }
        }
    }

    /**
     * Creates the set on first use; the next publishPendingChanges emits it.
     */
    fun getPendingChanges(): PendingChanges {
        location.getThread().assertThread()
        val changes = pendingChanges ?: PendingChanges()
        pendingChanges = changes
        return changes
    }

    /**
     * Starts the current and forecast loads with the same settings; the current load may reuse a
     * running task.
     */
    fun refresh(manual: Boolean, cacheTime: Long, ignoreServerCache: Boolean) {
        Clock.mainThread().assertThread()
        currentWeather.loadWeatherTask(manual, cacheTime, ignoreServerCache).start()
        forecast.createUpdateTask(manual, cacheTime, ignoreServerCache).start()
    }

    /** The weather of the location's place and its changes (DeltaEvents of PendingChanges). */
    val changes: FunctionSignal
        get() = weatherSignal

    /** The location is known: its weather loads. */
    fun start() = onLocationChange()

    fun onLocationInfoChange(delta: LocationLoadOptions) = onDeltaChanged(delta)

    fun onLocationChange() {
        Clock.mainThread().assertThread()
        currentWeather.onLocationChange()
        forecast.reloadForecast()
    }

    /**
     * A delta with landscape set and loadAll unset does not reload the weather; any other delta
     * reloads both parts.
     */
    fun onDeltaChanged(delta: LocationLoadOptions) {
        Clock.mainThread().assertThread()
        if (!delta.loadAll && delta.landscape) return

        currentWeather.onLocationChange()
        forecast.reloadForecast()
    }

    /** The provider's current weather as loaded (before the user's own report); null until loaded. */
    fun getProviderWeather(): WeatherState? = currentWeather.weatherData.takeIf { it.hasData }

    fun updateCurrentData(report: AlertReport?) {
        currentData = report
    }
}
