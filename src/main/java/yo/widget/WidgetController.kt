/*
 * Drives one home-screen widget bound to one location. It listens to that location's model, to
 * remote config and to screen on/off events, reloads current weather (and the forecast when
 * hasForecast is set), and has subclasses rebuild their RemoteViews through updateViews. start3
 * attaches the listeners and configures the current weather task. dispose detaches them and
 * releases the WidgetSession, after which queued delayed callbacks do nothing. A manual refresh
 * sets refreshing and keeps it set until every task it left running reports back through its
 * finish listener. Pending-intent request codes come from one counter shared by all controllers.
 */
package yo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.RemoteViews
import runtime.Clock
import debug.DebugFlags
import app.device.info.DeviceUtils
import app.host.Host
import app.util.PendingIntents
import app.debug.RainIntentFactory
import app.locale.LocaleManager
import app.location2.RefreshFlags
import app.analytics.Logger
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import weather2.WeatherCacheLoadTask
import app.weather2.AppSettings
import app.weather2.WeatherFormatter
import app.weather.WeatherUpdater
import tj.WidgetSession
import tj.WidgetSizes
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.widget.small.NanoWidgetProvider
import java.util.concurrent.TimeUnit

abstract class WidgetController(context: Context, info: WidgetInfo, logTag2: String) {
    @JvmField
    var context: Context = context
    private var logTag: String = logTag2

    /**
     * Callback reports about widget refresh was finished (or failed).
     */
    private val weatherFinishListener: ObjectEventListener<TaskEvent> =
        object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val task = value.task
                val finished = task.isFinished
                logDebug(logTag, "onEvent: $value, finished=$finished")
                // The listener detaches itself and clears weatherTask. onLoadFinish only proceeds
                // once forecastTask is also null, so whichever task finishes last ends the
                // refresh.
                task.onFinishSignal.remove(this)
                weatherTask = null
                onLoadFinish(false)
            }
        }
    private val forecastFinishListener: ObjectEventListener<TaskEvent> =
        object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val task = value.task
                val finished = task.isFinished
                logDebug(logTag, "onEvent: $value, finished=$finished")
                // Mirrors the weather listener for the forecast task, clearing forecastTask before
                // calling onLoadFinish.
                task.onFinishSignal.remove(this)
                forecastTask = null
                onLoadFinish(false)
            }
        }

    @JvmField
    var remoteViewsEvent = FunctionSignal()

    private var updatesEnabled = true
    private var widgetEnabled = true
    private var paused = false
    private var started = false

    @JvmField
    var disposed = false

    /**
     * Non-null only while a reload started by onRefreshWeather is still running. dispose clears
     * both fields after detaching their listeners.
     */
    private var weatherTask: Task2? = null
    private var forecastTask: Task2? = null

    /**
     * Set by onRefreshWeather when a task is left running and cleared in onLoadFinish. While it is
     * true, requestUpdate and onRefreshWeather return at once and createRefreshPendingIntent
     * returns null.
     */
    @JvmField
    protected var refreshing = false

    /**
     * When set, a refresh also reloads the forecast.
     */
    @JvmField
    protected var hasForecast = false

    /**
     * Time the last refresh was started.
     */
    private var refreshStartTime: Long = 0

    private var widgetData: WidgetSizes? = null

    /**
     * Main location model associated with this widget, wrapper
     */
    @JvmField
    val locationHolder: WidgetSession

    private val providerId: Int

    protected val info: WidgetInfo

    init {
        if (info.locationId == null) {
            throw IllegalStateException("locationId is null")
        }
        // The session wraps this widget's location model. It is released as the last step of
        // dispose.
        locationHolder = WidgetSession(info)
        providerId = info.providerId
        this.info = info
        logDebug(logTag, "init: " + info.widgetId)
    }

    /**
     * Theme applied to the widget texts.
     */
    var viewTheme: WidgetInfos = Host.getModel().getWidgetInfos()

    /**
     * These are held in fields so dispose removes the exact function instances that start3 added.
     * A fresh lambda would not match them.
     */
    private val modelListener: (DeltaEvent) -> Unit = { onLocationChanged(it) }
    private val configChangeListener: () -> Unit = { applyAggressiveDownload() }
    /**
     * Screen on clears the background update delay, and screen off applies it.
     */
    private val daylightListener: () -> Unit = { clearBackgroundDelay() }
    private val backgroundListener: () -> Unit = { applyBackgroundLimit() }

    val debugTag: String
        get() = if (DebugFlags.verboseTags) toString() else logTag

    /**
     * Pre-increments the counter shared by every controller, so the first code handed out is 1001.
     * Distinct request codes keep pending intents whose intents are otherwise equal from replacing
     * one another under FLAG_UPDATE_CURRENT.
     */
    fun nextRequestCode(): Int {
        requestCounter++
        return requestCounter
    }

    open fun isWidgetEnabled(): Boolean {
        return widgetEnabled
    }

    fun isPaused(): Boolean {
        return paused
    }

    val isStarted: Boolean
        get() = started

    fun setLogTag(tag: String) {
        this.logTag = tag
    }

    open fun setWidgetEnabled(widgetEnabled: Boolean) {
        this.widgetEnabled = widgetEnabled
    }

    open fun setWidgetData(data: WidgetSizes?) {
        widgetData = data
    }

    open fun getWidgetData(): WidgetSizes? {
        return widgetData
    }

    open fun onNewIntent(intent: Intent?) {}

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /**
     * Builds the broadcast behind the refresh button, limited to this app's package and carrying
     * this widget's id.
     */
    private fun createRefreshIntent(): Intent {
        val i = Intent()
        i.action = "yo.widget.ACTION_REFRESH"
        i.setPackage(context.getPackageName())
        i.putExtra("extra_widget_id", locationHolder.info.widgetId)
        return i
    }

    protected fun launchApp(date: String? = null, time: String? = null) {
        val locationId = locationHolder.model.id
        openLocation(context, locationId, date, time)
    }

    /**
     * Enables or disables remote views updates.
     * @param value true if updates are enabled, false if they are disabled.
     */
    fun setUpdatesEnabled(value: Boolean) {
        // When false, updateRemoteViews still dispatches remoteViewsEvent but skips reading the
        // options and calling updateViews.
        updatesEnabled = value
    }

    protected fun logDebug(tag: String, format: String, vararg args: Any?) {
        if (Logger.debugEnabled) {
            Logger.debug(tag, format, *args)
        }
    }

    open fun onAppWidgetOptionsChanged(newOptions: Bundle) {
        // Only logs the parsed sizes and the orientation. Nothing is stored here; setWidgetData is
        // separate.
        val widgetData = WidgetSizes(newOptions)
        val orientation = context.getResources().getConfiguration().orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
        rs.core.print(logTag, "onAppWidgetOptionsChanged: isPortrait=" + isPortrait + ", " + widgetData)
    }

    fun start3() {
        if (Logger.debugEnabled) rs.core.print("WidgetController.start(), id=" + widgetId)
        started = true
        val model = locationHolder.model
        model.changes.listen(modelListener)
        val weather = model.weather
        // With skipWeatherLoading set, the current weather task is left as is, but all listeners
        // are still attached below.
        if (!DebugFlags.skipWeatherLoading) {
            // Under verboseChecks, this also loads the app model and starts an extra cache load of
            // current weather for the widget's location, with geo lookup on.
            if (DeviceUtils.verboseChecks) {
                Host.getModel().load()
                val request = AppSettings.createRequest(locationHolder.info.locationId, "current")
                val loadTask = WeatherCacheLoadTask(request)
                loadTask.setGeoLookupEnabled(true)
                loadTask.start()
            }
            val task = weather.current
            val controller = task.presenter
            controller.allowCache = true
            controller.setRetryIntervals(WeatherUpdater.defaultIntervals)
            // Task visibility follows the remote-config switch, and applyAggressiveDownload
            // reapplies it whenever the config changes.
            task.setVisible(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed())
        }
        YoModel.remoteConfig.onChange.add(configChangeListener)
        Host.screenOnEvent.add(daylightListener)
        Host.screenOffEvent.add(backgroundListener)
        onStarted()
    }

    protected fun addPressureText(remoteViews: RemoteViews, id: Int) {
        val weather = locationHolder.monitor.momentWeather
        val pressure = weather.pressure
        val unit = LocaleManager.getString("Pressure")
        var text: String = unit + " "
        // Produces "<Pressure> ?" when the pressure carries an error or the moment weather has no
        // data; otherwise it appends the formatted value.
        if (pressure.error == null && weather.hasData) {
            val pressureMbar: String = WeatherFormatter.formatPressure(weather)
            text += pressureMbar
        } else {
            text += "?"
        }
        setRemoteText(remoteViews, id, text)
    }

    fun requestUpdate() {
        // A request is dropped while a refresh is pending, because onLoadFinish calls
        // updateRemoteViews when the refresh ends.
        if (refreshing) {
            return
        }
        updateRemoteViews()
    }

    fun onRefreshWeather() {
        Logger.debug(logTag, "onRefreshWeather: myIsRefreshing=%b", refreshing)
        if (refreshing) {
            return
        }
        refreshStartTime = System.currentTimeMillis()
        // A task that already finished inside start() gets no listener and does not count as
        // loading.
        val weatherReloadTask = locationHolder.model.weather.current.loadWeatherTask(true, 0L, true)
        weatherReloadTask.start()
        val finished = weatherReloadTask.isFinished
        var isLoading: Boolean
        if (finished) {
            isLoading = false
        } else {
            weatherTask = weatherReloadTask
            weatherReloadTask.onFinishSignal.addListener(weatherFinishListener)
            isLoading = true
        }
        rs.core.print(logTag, "onRefreshWeather: currentWeatherReloadTask=$weatherReloadTask, finished=$finished")
        if (hasForecast) {
            val forecastReloadTask = locationHolder.model.weather.forecast.createUpdateTask(true, 0L, true)
            forecastReloadTask.start()
            val forecastFinished = forecastReloadTask.isFinished
            // Starts as loading and flips to false only when the forecast task finished during
            // start().
            var forecastLoading = true
            if (forecastFinished) {
                forecastLoading = false
            } else {
                forecastTask = forecastReloadTask
                forecastReloadTask.onFinishSignal.addListener(forecastFinishListener)
            }
            // Example: the weather finished synchronously (false) but the forecast is still
            // running (true), so isLoading is true and refreshing stays on until
            // forecastFinishListener fires.
            isLoading = isLoading or forecastLoading
            rs.core.print(logTag, "onRefreshWeather: forecastTask=$forecastReloadTask, finished=$forecastFinished")
        }
        // If no task was left running, refreshing stays false and no listener will call
        // onLoadFinish, so this updateRemoteViews call is the only redraw for this refresh.
        refreshing = isLoading
        rs.core.print(logTag, "onRefreshWeather: show refreshing=$isLoading")
        updateRemoteViews()
    }

    private fun onLocationChanged(delta: DeltaEvent) {
        // Only a location switch triggers work, and only with verboseChecks on and weather loading
        // not skipped. It then starts a cache load of current weather for the model's id.
        val refreshDelta = delta.delta as RefreshFlags
        if (refreshDelta.switched) {
            if (DebugFlags.skipWeatherLoading || !DeviceUtils.verboseChecks) return
            val model = locationHolder.model
            YoModel.locationManager
            val request = AppSettings.createRequest(model.id, "current")
            val task = WeatherCacheLoadTask(request)
            task.setGeoLookupEnabled(true)
            task.start()
        }
    }

    /**
     * Selects the widget location in the model and requests an update.
     */
    fun updateLocationAndRefresh() {
        // Selected at once, as the session selects it, so the update and a refresh that follows
        // read the new location.
        locationHolder.model.select(locationHolder.info.locationId) {}
        requestUpdate()
    }

    protected fun bindRefreshButton(remoteViews: RemoteViews) {
        val refreshIntent = createRefreshPendingIntent()
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, refreshIntent)
    }

    /**
     * @return null if refreshing
     */
    protected fun createRefreshPendingIntent(): PendingIntent? {
        // Returns null while refreshing, so bindRefreshButton then passes null as the button's
        // click intent for that update.
        if (refreshing) {
            return null
        }
        val intent = createRefreshIntent()
        requestCounter++
        return PendingIntents.getBroadcastCompat(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    protected fun createOpenPendingIntent(): PendingIntent {
        val widgetId = locationHolder.info.widgetId
        val locationId = locationHolder.model.id
        // The "open" action is a widget-update broadcast to NanoWidgetProvider rather than an
        // activity launch.
        return createUpdatePendingIntent(context, widgetId, locationId, providerId)
    }

    protected fun applyTextColor(remoteViews: RemoteViews, id: Int) {
        // The device theme keeps the layout's own color. Other themes force full opacity: a
        // textColor of 0x336699 OR 0xFF000000 gives 0xFF336699.
        if (viewTheme.theme != WidgetInfos.Theme.THEME_DEVICE) {
            remoteViews.setTextColor(id, -0x1000000 or viewTheme.textColor)
        }
    }

    protected fun setRemoteText(remoteViews: RemoteViews, id: Int, value: String?) {
        remoteViews.setTextViewText(id, value)
        applyTextColor(remoteViews, id)
    }

    fun dispose() {
        logDebug(logTag, "dispose: id=" + widgetId)
        // disposed is set first so that an onDelayedLoadFinish already queued on the Clock returns
        // without redrawing.
        disposed = true
        if (weatherTask != null) {
            val task = weatherTask!!
            val onFinishSignal = task.onFinishSignal
            // Detaching the listeners keeps tasks that finish later from calling onLoadFinish on a
            // disposed controller.
            onFinishSignal?.remove(weatherFinishListener)
        }
        weatherTask = null
        if (forecastTask != null) {
            val task = forecastTask!!
            val onFinishSignal = task.onFinishSignal
            onFinishSignal?.remove(forecastFinishListener)
        }
        forecastTask = null
        val model = locationHolder.model
        // Disconnects only if the listener is still connected, so calling dispose without a prior
        // start3 reaches the rest of the teardown.
        if (model.changes.isConnected(modelListener)) {
            model.changes.disconnectFunction(modelListener)
        }
        YoModel.remoteConfig.onChange.remove(configChangeListener)
        Host.screenOnEvent.remove(daylightListener)
        Host.screenOffEvent.remove(backgroundListener)
        remoteViewsEvent.removeAll()
        // onStop runs while the session is not yet released.
        onStop()
        locationHolder.release()
    }

    protected open fun onBackgroundLimitApplied() {
    }

    protected open fun onBackgroundDelayCleared() {
    }

    private fun applyAggressiveDownload() {
        val allowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
        locationHolder.model.weather.current.setVisible(allowed)
    }

    private fun applyBackgroundLimit() {
        val weather = locationHolder.model.weather
        val task = weather.current
        val remoteConfig = YoModel.remoteConfig
        // Only providers that the remote config limits in the background get the delay from
        // "limit_background_weather_delay_ms". onBackgroundLimitApplied runs for every provider.
        if (remoteConfig.isProviderLimitedInBackground(task.getProvider())) {
            val value = remoteConfig.getLongParameter("limit_background_weather_delay_ms")
            task.setUpdateDelay(value)
        }
        onBackgroundLimitApplied()
    }

    private fun clearBackgroundDelay() {
        val weather = locationHolder.model.weather
        val task = weather.current
        // The delay is reset for every provider. Limited providers also get a load task started at
        // once, with 5 * 60 * 1000 = 300000 ms as its second argument.
        task.setUpdateDelay(0)
        val remoteConfig = YoModel.remoteConfig
        if (remoteConfig.isProviderLimitedInBackground(task.getProvider())) {
            task.loadWeatherTask(true, 5 * 60 * 1000L, false).start()
        }
        onBackgroundDelayCleared()
    }

    protected val widgetOptions: Bundle
        get() {
            val manager = AppWidgetManager.getInstance(context)
            try {
                return manager.getAppWidgetOptions(locationHolder.info.widgetId)
            } catch (t: Exception) {
                // Any failure from AppWidgetManager is rethrown as WidgetServiceDeadException.
                // updateRemoteViews reads these options outside its try block, so the exception
                // reaches its caller.
                throw WidgetServiceDeadException(t)
            }
        }

    protected fun createAppIntent(cls: Class<*>?): Intent {
        return createWidgetIntent(cls, context, locationHolder.info.widgetId)
    }

    private fun onLoadFinish(finishedByAlarm: Boolean) {
        rs.core.print(logTag, "onLoadFinish: f=$finishedByAlarm")
        // Either task still running means its own listener will call back later, so this call
        // returns.
        if (weatherTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        if (forecastTask != null) {
            logDebug(logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        val timePassed = System.currentTimeMillis() - refreshStartTime
        // Example: finishing 2350 ms after the start gives 350 ms into the current second. That is
        // over 20, so the result is shown after 1000 - 350 = 650 more ms, at 3000 ms. A call that
        // arrives from that delay always proceeds, because finishedByAlarm is true.
        val passedInSecond = timePassed % ONE_SECOND_MILLIS
        if (!finishedByAlarm && passedInSecond > 20) {
            // wait for the rest of the current second before showing the result
            val remains = ONE_SECOND_MILLIS - passedInSecond
            logDebug(logTag, "onLoadFinish: delaying because of animation %d", remains)
            Clock.getInstance().enqueueDelayed({ onDelayedLoadFinish() }, remains)
            return
        }
        rs.core.print(logTag, "onLoadFinish: all tasks finished")
        refreshing = false
        updateRemoteViews()
    }

    private fun onDelayedLoadFinish() {
        // Skips the redraw if dispose ran while the delay was pending.
        if (disposed) return
        onLoadFinish(true)
    }

    val widgetId: Int
        get() = locationHolder.info.widgetId

    private fun updateRemoteViews() {
        // The event goes out before the updatesEnabled check, so its listeners hear about every
        // redraw attempt.
        remoteViewsEvent.dispatch(Event("doUpdateRemoteViews"))
        if (!updatesEnabled) return
        val bundle: Bundle = widgetOptions
        // The parsed sizes are used only for logging here.
        val data = WidgetSizes(bundle)
        if (DebugFlags.logWidgetSizes) {
            if (data.sizes != null) {
                for (size in data.sizes!!) {
                    logDebug(debugTag, "updating view: widget size %s", size)
                }
            } else {
                logDebug(debugTag, "updating view: %s", data)
            }
        }
        // Errors from a subclass's updateViews are recorded and swallowed, unless rethrowErrors is
        // set, in which case they are wrapped in a RuntimeException.
        try {
            updateViews()
        } catch (t: Exception) {
            Logger.recordException(t)
            if (DebugFlags.rethrowErrors) {
                throw RuntimeException(t)
            }
        }
    }

    abstract fun createRemoteViews(): RemoteViews?

    protected abstract fun onStop()

    protected abstract fun onStarted()

    /**
     * updateViews is called by updateRemoteViews on each redraw. onStarted ends start3, and onStop
     * runs from dispose.
     */
    protected abstract fun updateViews()

    class WidgetServiceDeadException(e: Exception) : RuntimeException(e)

    companion object {
        private val ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1)

        @JvmField
        var enabled = true

        @JvmField
        var requestCounter = 1000

        @JvmStatic
        fun openLocation(context: Context, locationId: String?, date: String?, time: String?) {
            val intent = RainIntentFactory.createIntent(context)
            intent.action = "open"
            intent.putExtra("locationId", locationId)
            intent.putExtra("date", date)
            intent.putExtra("time", time)
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context such as a widget start the
            // activity. CLEAR_TASK clears any existing task first.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }

        @JvmStatic
        fun createUpdatePendingIntent(context: Context?, widgetId: Int, locationId: String?, providerId: Int): PendingIntent {
            val intent = Intent(context, NanoWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.putExtra("locationId", locationId)
            val date: String? = null
            intent.putExtra("date", date)
            intent.putExtra("extra_target_id", providerId)
            // The shared counter gives each such intent its own request code.
            requestCounter++
            return PendingIntents.getBroadcastCompat(context!!, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        fun createWidgetIntent(c: Class<*>?, context: Context?, widgetId: Int): Intent {
            val intent = Intent(context, c)
            // Flags and extras match those of openLocation's launch. extra_new_widget is always
            // false here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.putExtra("extra_new_widget", false)
            return intent
        }
    }
}
