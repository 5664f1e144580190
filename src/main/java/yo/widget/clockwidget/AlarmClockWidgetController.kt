/*
 * Builds and refreshes a home-screen clock widget in either a small or a big layout, depending on
 * the provider id. It also keeps the widget current while it runs. onStarted registers listeners
 * for moment changes, widget-selection changes, screen-on broadcasts and the alarms content URI,
 * and each of them leads to requestUpdate or updateViews. updateViews rebuilds everything through
 * createRemoteViews. That call disposes the previous controllers and creates new ones, either one
 * per reported size on API 31+ or one for the current orientation otherwise. It then binds click
 * handlers and pushes the result to AppWidgetManager. remoteViewsList holds the live controllers,
 * which onNewIntent uses to route clicks, and onStop undoes the registrations.
 */
package yo.widget.clockwidget

import alarms.AlarmsProvider
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.util.SizeF
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import clocklayout.ClockLayoutHelper
import debug.DebugFlags
import app.device.info.DeviceUtils
import app.widget.forecast.ForecastModel
import app.widget.forecast.ForecastStyle
import app.host.Host
import app.host.MomentChangeEvent
import app.location2.LocationInfo
import math.MathUtils
import app.debug.RainIntentFactory
import device.DeviceInfo
import rs.core.debug
import rs.core.event.DeltaEvent
import rs.core.print
import forecast2.WidgetStyle
import app.analytics.Logger
import app.system.SystemContext
import app.time.TimeUtils
import app.util.DimenUtils2
import app.util.PendingIntents
import tj.PendingIntentBuilder
import tj.WidgetSizes
import yo.app.R
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import widgetutil.SizedRemoteViews

/**
 * Provider id 6 selects the small-clock tag here, the same id that createRemoteViews and
 * createConfigPendingIntent test to pick the small layout and its configuration activity.
 */
class AlarmClockWidgetController(
    context: Context,
    info: WidgetInfo,
) : WidgetController(
    context, info, if (info.providerId == 6) "SmallClockWidgetController" else "BigClockWidgetController"
) {

    private val weatherHelper = ClockLayoutHelper(context)

    /**
     * Held only so the content observer stays registered on the alarms URI; onStop unregisters the
     * observer, closes the cursor and clears both fields.
     */
    private var cursor: Cursor? = null
    private var cursorObserver: ContentObserver? = null

    /**
     * Sizes are chosen by orientation, so a rotation recomputes the size from the current options
     * and asks for a redraw.
     */
    private val orientationListener =
        Host.OrientationListener { _ ->
            val options = widgetOptions
            updateWidgetSize(options)
            requestUpdate()
        }
    /**
     * Controllers behind the views currently shown; every rebuild disposes and replaces them, and
     * onNewIntent offers click intents to them in list order.
     */
    private val remoteViewsList = ArrayList<BaseWidgetController>()

    /**
     * Both listeners receive Any? and cast it, so an event of any other type would throw
     * ClassCastException.
     */
    private val momentChangeListener: (Any?) -> Unit = { handleMomentChange(it as DeltaEvent) }

    private val locationChangeListener: (Any?) -> Unit = { handleLocationChange(it as MomentChangeEvent) }

    /**
     * Registered only when DeviceInfo.needsScreenReceiver is set; turning the screen on just
     * requests an update.
     */
    private val screenOnReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_ON) {

                requestUpdate()

            }
        }
    }

    init {
        if (DebugFlags.verboseTags) {
            setLogTag(toString())
        }
        // Registered at construction rather than in onStarted; onStop removes it.
        updateWidgetSize(widgetOptions)
        Host.shared.addOrientationListener(orientationListener)
    }

    /**
     * Disposes each controller before clearing the list, so none of the replaced controllers is
     * left with its resources held.
     */
    private fun releaseViews() {
        remoteViewsList.forEach { it.dispose() }
        remoteViewsList.clear()
    }

    private fun handleMomentChange(event: DeltaEvent) {
        if (Logger.enabled) print(debugTag, "onMomentModelChange()")
        // Moment changes that arrive while a refresh is under way do not queue another update.
        if (refreshing) return
        requestUpdate()
    }

    private fun handleLocationChange(e: MomentChangeEvent) {
        // The event is applied to this widget's monitor only when its moment id matches either the
        // location id or the fixed home id. Otherwise only a redraw is requested.
        if (DeviceUtils.equalsNullSafe(locationHolder.location.id, e.momentId) ||
            DeviceUtils.equalsNullSafe(locationHolder.location.fixedHomeId, e.momentId)
        ) {
            val model = locationHolder.monitor
            // The order matters: the moment is copied first, the location is then marked as
            // changed, and validation runs last on the updated data.
            model.moment.assign(e.moment)
            model.markLocationChanged()
            model.requestValidate()
        }
        requestUpdate()
    }

    /**
     * Two click targets are possible. An activity intent with action "open" is used when
     * useActivity is true. Otherwise a broadcast goes back to ClockWidgetProvider. For example,
     * useActivity=false and itemId=2 gives ACTION_APPWIDGET_UPDATE with extra_target_id=3 and
     * extra_item_id=2. onNewIntent recognises that 3.
     */
    private fun buildClickIntent(useActivity: Boolean, itemId: Int): Intent {
        val intent = if (useActivity) {

            RainIntentFactory.createIntent(context).apply { action = "open" }
        } else {
            Intent(context, ClockWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra("extra_target_id", 3)
                putExtra("extra_item_id", itemId)
            }
        }
        return intent

    }

    /**
     * The pending intent kind must match how the intent was built, activity or broadcast.
     * FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same request code,
     * which is why callers pass a fresh code.
     */
    private fun buildPendingIntent(intent: Intent, useActivity: Boolean, requestCode: Int): PendingIntent {
        if (useActivity) {

            return PendingIntents.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            return PendingIntents.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    private fun putWidgetExtras(intent: Intent, time: Long) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationHolder.widgetInfo.widgetId)
        intent.putExtra("locationId", locationHolder.location.id)
        // Only the date part of the timestamp is sent, formatted by TimeUtils.formatDate.
        intent.putExtra("date", TimeUtils.formatDate(time))

    }

    private fun updateWidgetSize(bundle: Bundle) {
        // Sizes from getWidgetData, when not null, take precedence over those parsed from the
        // options bundle.
        var sizes = WidgetSizes(bundle)
        val data = getWidgetData()
        if (data != null) {
            sizes = data
        }
        val portrait = context.resources.configuration.orientation ==
                Configuration.ORIENTATION_PORTRAIT
        // The dimensions for the current orientation are converted to pixels and only logged.
        val width = DimenUtils2.toPixels(context, if (portrait) sizes.portraitWidth else sizes.landscapeWidth)
        val height = DimenUtils2.toPixels(context, if (portrait) sizes.portraitHeight else sizes.landscapeHeight)
        logDebug(debugTag, "updateWidgetSize: width=%d, height=%d", width, height)

    }

    override fun createRemoteViews(): RemoteViews {

        return if (locationHolder.widgetInfo.providerId == 6) createSmallClockViews() else createBigClockViews()

    }

    private fun createBigClockViews(): RemoteViews {

        releaseViews()
        val bundle = widgetOptions
        val ourSizes = WidgetSizes(bundle)
        // Portrait here comes from the device configuration, not from the widget's shape.
        val portrait = (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        val width = DimenUtils2.toPixels(context, if (portrait) ourSizes.portraitWidth else ourSizes.landscapeWidth)
        val height = DimenUtils2.toPixels(context, if (portrait) ourSizes.portraitHeight else ourSizes.landscapeHeight)
        val list = ourSizes.sizes
        // The single-view path is used when no size list was reported or the API level is below
        // 31, where views keyed by SizeF are not used.
        if (list == null || list.isEmpty() || Build.VERSION.SDK_INT < 31) {
            val clockController = ClockBigWidgetController(locationHolder)
            clockController.widgetInfos = viewTheme

            clockController.width = width
            clockController.height = height
            clockController.flagged = refreshing
            // The builders are lazy, so a pending intent is made only when the controller asks for
            // one, and each config build takes a new request code.
            clockController.configurationIntent = object : PendingIntentBuilder {
                override fun build(): PendingIntent {
                    return createConfigPendingIntent()
                }
            }
            clockController.refreshIntent = object : PendingIntentBuilder {
                override fun build(): PendingIntent? {
                    return createRefreshPendingIntent()
                }
            }
            // Only this path attaches and starts the controller and hooks its update signal to a
            // full rebuild through updateViews.
            clockController.attach(this)
            clockController.updateSignal.addListener { updateViews() }
            clockController.start()
            remoteViewsList.add(clockController)
            return bindClickHandlers(clockController.buildViews())

        } else {
            // Each reported size gets its own controller and view tree. For example, two sizes of
            // 180×110 and 250×180 produce two map entries, which are passed to
            // SizedRemoteViews.create.
            val viewMap = HashMap<SizeF, RemoteViews>()
            list.forEach { sizeF ->
                val clockController = ClockBigWidgetController(locationHolder)
                clockController.widgetInfos = viewTheme
                // Fractional dp are floored before conversion to pixels, so a width of 180.7 is
                // treated as 180.
                clockController.width = DimenUtils2.toPixels(
                    context,
                    MathUtils.floorFloatToInt(sizeF.width)
                )
                clockController.height = DimenUtils2.toPixels(
                    context,
                    MathUtils.floorFloatToInt(sizeF.height)
                )
                clockController.flagged = refreshing
                clockController.configurationIntent = object : PendingIntentBuilder {
                    override fun build(): PendingIntent {
                        return createConfigPendingIntent()
                    }
                }
                clockController.refreshIntent = object : PendingIntentBuilder {
                    override fun build(): PendingIntent? {
                        return createRefreshPendingIntent()
                    }
                }
                remoteViewsList.add(clockController)
                viewMap[sizeF] = bindClickHandlers(clockController.buildViews())
            }

            // prepare remote views map

            return SizedRemoteViews.create(viewMap)
        }

    }

    private fun createSmallClockViews(): RemoteViews {
        releaseViews()
        val bundle = widgetOptions
        val sizes = WidgetSizes(bundle)
        val list = sizes.sizes
        // The same split as in the big layout: one builder for the current orientation, or one
        // builder per reported size on API 31+.
        if (list == null || list.isEmpty() || Build.VERSION.SDK_INT < 31) {
            val builder = createRemoteViewsBuilder()
            val portrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val width = if (portrait) sizes.portraitWidth else sizes.landscapeWidth
            val height = if (portrait) sizes.portraitHeight else sizes.landscapeHeight
            builder.resize(DimenUtils2.toPixels(context, width), DimenUtils2.toPixels(context, height), portrait)
            // Only the single-view builder is reset, scheduled and wired to updateViews; the
            // per-size builders are only resized and rendered.
            builder.reset(this)
            builder.scheduleUpdate()
            builder.updateSignal.addListener { updateViews() }
            remoteViewsList.add(builder)
            return bindClickHandlers(builder.buildViews())
        }
        else {
            val viewMap = HashMap<SizeF, RemoteViews>()
            list.forEach { sizeF ->
                val builder = createRemoteViewsBuilder()
                // Here portrait is taken from the size's shape: 110×180 gives true, and 180×110 or
                // a square gives false.
                builder.resize(DimenUtils2.toPixels(context, MathUtils.floorFloatToInt(sizeF.width)),
                    DimenUtils2.toPixels(context, MathUtils.floorFloatToInt(sizeF.height)), sizeF.height > sizeF.width)
                remoteViewsList.add(builder)
                viewMap[sizeF] = bindClickHandlers(builder.buildViews())
            }
            // Logs how many size variants were built.
            if (DebugFlags.verboseLogging) print(debugTag, "view count ${viewMap.size}")
            return SizedRemoteViews.create(viewMap)
        }
    }

    /**
     * Wires one small-clock builder. Its first action refreshes, and its second opens
     * configuration. A forecast item click builds an update intent whose kind follows isDay. A
     * forecast location click builds a location intent.
     */
    private fun createRemoteViewsBuilder(): ClockSmallExtendedWidgetController {

        val builder = ClockSmallExtendedWidgetController(locationHolder.monitor)
        builder.setDataState(WidgetStyle.fromWidgetConfig(viewTheme, this.info))

        builder.getClockController().setFirstActionBuilder(object : PendingIntentBuilder {
            override fun build(): PendingIntent? {
                return createRefreshPendingIntent()
            }
        })
        builder.getClockController().setSecondActionBuilder(object : PendingIntentBuilder {
            override fun build(): PendingIntent {

                return createConfigPendingIntent()

            }
        })

        builder.setForecastStyle(ForecastStyle { index, isDay, locationInfo, time ->
            createUpdateIntent(
                useActivity = isDay,
                itemId = index, locationInfo = locationInfo, time = time
            )
        })

        builder.setForecastModel(ForecastModel { code, isDay, locationInfo, time ->
            createLocationIntent(
                code = code,
                isDay = isDay, locationInfo = locationInfo, time = time
            )
        })
        // The size category comes from the widget selection controller's counter for this widget
        // id.
        builder.setSizeCategory(Host.shared.widgetSelectionController.getCounter(locationHolder.widgetInfo.widgetId))
        builder.setDataState(WidgetStyle.fromWidgetConfig(viewTheme, this.info))
        builder.setDarkTheme(refreshing)
        builder.setCompactMode(isWidgetEnabled())

        return builder
    }

    private fun createConfigPendingIntent(): PendingIntent {
        // The counter is incremented before use, so each configuration pending intent gets its own
        // request code and does not overwrite another's extras.
        requestCounter++
        val intent = createAppIntent(
            if (locationHolder.widgetInfo.providerId == 6) ClockSmallWidgetConfigurationActivity::class.java else ClockWidgetConfigurationActivity::class.java)
        return PendingIntents.getActivity(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun onAppWidgetOptionsChanged(newOptions: Bundle) {

        super.onAppWidgetOptionsChanged(newOptions)
        // New options change the available size, so the size is recomputed before the redraw is
        // requested.
        updateWidgetSize(newOptions)
        requestUpdate()

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents are ignored while the widget is not enabled.
        if (!isWidgetEnabled()) return
        // Item clicks, marked with target id 3, are offered to the controllers in turn until one
        // reports that it handled the intent. Only intents without that marker are checked for a
        // locationId.
        if (intent != null && intent.getIntExtra("extra_target_id", -1) == 3) {
            for (i in remoteViewsList) {
                if (i.handleIntent(intent)) {
                    break
                }
            }
        } else if (intent != null && intent.extras?.getString("locationId") != null) {
            updateLocationAndRefresh()
        }
    }

    override fun onStop() {
        // The same flag guards registration in onStarted; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if (DeviceInfo.needsScreenReceiver) {
            context.unregisterReceiver(screenOnReceiver)
        }
        val host = Host.shared

        locationHolder.monitor.deltaEvent.removeListener(momentChangeListener)
        host.widgetSelectionController.changeEvent.removeListener(locationChangeListener)
        host.removeOrientationListener(orientationListener)
        releaseViews()
        cursor?.let {
            // The observer is unregistered before the cursor is closed, and both fields are
            // cleared so a later onStarted starts fresh.
            it.unregisterContentObserver(cursorObserver)
            it.close()
        }
        cursor = null
        cursorObserver = null
    }

    override fun onStarted() {
        requestUpdate()
        locationHolder.monitor.deltaEvent.addListener(momentChangeListener)
        Host.shared.widgetSelectionController.changeEvent.addListener(locationChangeListener)
        if (DeviceInfo.needsScreenReceiver) {
            val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
            // On API 26 and above the receiver is registered with the exported flag; older
            // versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= 26) context.registerReceiver(screenOnReceiver, filter, Context.RECEIVER_EXPORTED) else context.registerReceiver(screenOnReceiver, filter)
        }
        // The query may return null. In that case no observer is registered, and alarm changes do
        // not trigger redraws.
        cursor = context.contentResolver.query(AlarmsProvider.Alarms.CONTENT_URI, null, null, null, null)
        // Callbacks are delivered on the main handler. An alarm change rebuilds the views directly
        // instead of going through requestUpdate.
        cursorObserver = object : ContentObserver(SystemContext.initializer.get().getMainHandler()) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                debug(debugTag, "onAlarmsUpdated")
                updateViews()
            }
        }
        cursor?.registerContentObserver(cursorObserver!!)
    }

    override fun updateViews() {
        if (Logger.enabled) print(debugTag, "doUpdateRemoteViews(), id=${widgetId}")
        // This is a full rebuild. createRemoteViews disposes the previous controllers before
        // making new ones.
        val remoteViews = createRemoteViews()
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager.updateAppWidget(widgetId, remoteViews)

    }

    private fun bindClickHandlers(views: RemoteViews): RemoteViews {
        val openPendingIntent = createOpenPendingIntent()
        // The root opens the app, and the handlers set below override it for the time and date
        // views.
        views.setOnClickPendingIntent(R.id.root, openPendingIntent)

        // time opens the alarms screen
        run {
            val intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The time and date intents share request code 0, but their actions differ, so their
            // pending intents are not merged.
            val pendingIntent = PendingIntents.getActivity(context, 0, intent, 0)
            val viewId = R.id.time
            views.setOnClickPendingIntent(viewId, pendingIntent)
        }

        // date opens the calendar, if it is installed
        run {
            val intent = Intent(Intent.ACTION_VIEW)
                .setComponent(ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"))
            // The date click is bound only if some installed activity resolves this component;
            // otherwise the date view gets no handler of its own.
            if (DeviceUtils.canHandleIntent(context, intent)) {
                val pendingIntent = PendingIntents.getActivity(context, 0, intent, 0)
                val viewId = R.id.date
                views.setOnClickPendingIntent(viewId, pendingIntent)
            }
        }
        return views
    }

    private fun createUpdateIntent(
        useActivity: Boolean,
        itemId: Int,
        locationInfo: LocationInfo?,
        time: Long,
    ): PendingIntent {
        val intent = buildClickIntent(useActivity, itemId)
        putWidgetExtras(intent, time)
        // Each forecast item gets a new request code from nextRequestCode, so the extras of one
        // item cannot replace another's.
        return buildPendingIntent(intent, useActivity, nextRequestCode())
    }

    protected fun putLocationExtras(intent: Intent, locationInfo: LocationInfo, time: Long) {
        intent.putExtra("locationId", locationHolder.location.id)
        // A time of 0 marks the live state with the "live" extra. Any other value is sent as a
        // formatted date-time instead.
        if (time == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtils.formatDateTime(time))
        }
        val widgetId = locationHolder.widgetInfo.widgetId
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
    }

    private fun createLocationIntent(
        code: Int,
        isDay: Boolean,
        locationInfo: LocationInfo,
        time: Long,
    ): PendingIntent {
        // Item id -1 is passed because a location click does not refer to a forecast item; the
        // intent kind again follows isDay.
        val intent = buildClickIntent(isDay, -1)
        putLocationExtras(intent, locationInfo, time)
        return buildPendingIntent(intent, isDay, nextRequestCode())
    }

    companion object
}
