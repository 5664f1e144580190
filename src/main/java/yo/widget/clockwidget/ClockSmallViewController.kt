/*
 * Builds the remote views for the small clock widget from a moment model, the size set through
 * setSize and the visual style in viewConfiguration. Callers set the size, style, overrides and
 * actions, then call createRemoteViews, which picks a layout, colors, time and date text, location
 * name, weather detail and click intents. The two TickTimer fields can reschedule themselves to
 * the next minute and the next local midnight and emit updateEvents so the host rebuilds the
 * views. That timer path runs only when controllersEnabled is true, and it needs initControllers
 * before start.
 */
package yo.widget.clockwidget

import tj.PendingIntentBuilder
import android.content.ComponentName
import android.content.Intent
import android.text.format.DateFormat
import android.view.View
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import debug.DebugFlags
import app.device.info.DeviceUtils
import forecastdata.ForecastDataFactory.ForecastData
import app.host.Host
import pelbevik.IconResources
import java.util.Locale
import app.locale.DateNames
import app.locale.LocaleManager
import app.location2.Location3
import app.location2.LocationCache
import measure.DateTextMeasurer
import app.moment.MomentModel
import remoteviews.RemoteViewsBuilder
import rs.core.event.ActionSignal
import rs.core.print
import rs.core.severe
import app.analytics.Logger
import app.system.SystemContext
import app.time.Moment
import app.time.TimeService
import app.time.TimeUtils
import app.time.TimeFormat.formatDayMonthDate
import app.time.TimeFormat.formatGmtOffset
import util.dimenPx
import util.dpToPx
import app.util.PendingIntents.getActivity2
import app.util.DimenUtils2.pxToDp
import app.weather2.WeatherIconPicker
import app.weather2.WeatherState
import app.weather2.WeatherFormatter.formatAirTemperature
import forecast2.CellBuilder
import forecast2.WidgetStyle
import yo.app.R
import yo.widget.WidgetController
import yo.widget.WidgetInfos

class ClockSmallViewController(private val momentModel: MomentModel) {
    private var logTag = "ClockSmallViewController"
    private val updateEvents = ActionSignal()
    private val controllersEnabled = false
    private val context = SystemContext.get().getAppContext()
    /**
     * When debug logging is on, the tag becomes this instance's toString, so log lines from
     * different controllers can be told apart.
     */
    init {
        if (DebugFlags.logEnabled) {
            logTag = toString()
        }
    }

    /**
     * The moment and location are read once here, so later calls use these objects even if the
     * model's properties change.
     */
    private val moment: Moment = momentModel.moment
    private val locationInfo: Location3 = momentModel.location

    /**
     * These lateinit timers exist only after initControllers runs with controllersEnabled true;
     * reading them earlier throws.
     */
    private lateinit var clockController: TickTimer
    private lateinit var dateController: TickTimer

    @set:UiThread
    var translucent = false
    private var firstActionBuilder: PendingIntentBuilder? = null
    private var secondActionBuilder: PendingIntentBuilder? = null
    /**
     * Both stay 0 until setSize is called, and with a height of 0 isLargeLayout returns false.
     */
    private var widthPx = 0
    private var heightPx = 0

    /**
     * Overrides the icon color and alpha of the layout theme.
     */
    private var colorOverride: ForecastData? = null

    private var hasActions = false
    /**
     * A value above 0 is a drawable resource that replaces the rounded or square background; 0
     * keeps the style's own choice.
     */
    private var backgroundOverride = 0


    /**
     * Visual user preferences
     */
    lateinit var viewConfiguration: WidgetStyle

    /**
     * Sets the date timer to fire just past the next local midnight; a moment that is not live is
     * left alone, since its date does not advance.
     */
    private fun scheduleDateTick() {
        if (!moment.isLive) return

        val localMs = moment.localMs

        // Will tick right after the next local midnight
        val remainedMs = 86_400_000L - localMs % 86_400_000L

        val interval = remainedMs + 100

        log("updateDateTimerInterval: next tick after %d", interval)
        dateController.setInterval(interval)
    }

    /**
     * Returns the locale's best pattern for weekday, month name and day of month, not a formatted
     * date.
     */
    private fun buildDateText(): String {
        var pattern = "EE MMMM dd"
        pattern = "" + DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern)
        return pattern
    }

    /**
     * Needs viewConfiguration to be set, and uses the stored widthPx together with the heightPx
     * passed in.
     */
    private fun isLargeLayout(heightPx: Int): Boolean {
        if (heightPx < dpToPx(context, 72)) {
            return false
        }

        // A width of 300dp is needed, less the config button's touch width when no alert is shown;
        // for example, with a 48dp button the widget needs at least 252dp.
        var widthDp = 300
        if (!viewConfiguration.showsAlert) {
            val buttonTouchWidth =
                dimenPx(context.resources, R.dimen.widget_config_button_touch_width)
            widthDp -= pxToDp(context, buttonTouchWidth)
        }
        val width = pxToDp(context, widthPx)
        return width >= widthDp
    }

    private fun log(s: String, vararg args: Any?) {
        if (Logger.enabled) {
            Logger.debug(logTag, s, *args)
        }
    }

    /**
     * It reschedules before emitting, so the next interval is counted from this tick, not from
     * when listeners finish.
     */
    private fun onClockTick() {
        log("onClockControllerTick")
        scheduleClockTick()
        updateEvents.emit()
    }

    private fun onDateTick() {
        log("onDateControllerTick")
        scheduleDateTick()
        updateEvents.emit()
    }

    /**
     * Returns the picker's icon code for the weather state and day or night, which
     * createRemoteViews appends to the tint prefix.
     */
    private fun buildConditionText(state: WeatherState, night: Boolean): Int {
        return WeatherIconPicker().iconCodeForDisplay(state, night)
    }

    /**
     * Sets the clock timer to fire 100 ms into the next minute. For example, at 45.300 s
     * remainingSec is 14, giving 14_000 + 700 + 100 = 14_800 ms, which lands at 00.100 s of the
     * next minute.
     */
    private fun scheduleClockTick() {
        if (!moment.isLive) return

        val localMs = moment.localMs
        val second = TimeUtils.getSecond(localMs)

        // next tick will be on next minute
        val remainingSec = 60 - 1 - second

        var interval = 1000L * remainingSec
        val extraMillis = localMs % 1000

        interval += 1000 - extraMillis + 100
        log("updateClockTimerInterval: next tick after %d", interval)
        clockController.setInterval(interval)
    }

    @UiThread
    fun dispose() {
        log("dispose")
        updateEvents.clear()
        if (controllersEnabled) clockController.dispose()
        if (controllersEnabled) dateController.dispose()
    }

    @UiThread
    fun getColorOverride(): ForecastData? = colorOverride

    @UiThread
    fun getUpdateEvents(): ActionSignal = updateEvents

    @UiThread
    fun createRemoteViews(): CellBuilder? {
        val views = RemoteViewsBuilder()
        views.setDeviceTheme(viewConfiguration.theme == WidgetInfos.Theme.THEME_DEVICE)
        // Later assignments win. The device theme replaces the bold layout, and a large size
        // switches to the matching 58 variant, so bold plus device theme at a large size ends on
        // the 58 device-theme layout.
        var layout = R.layout.clock_small_widget_layout
        if (viewConfiguration.showsDetail) {
            layout = R.layout.clock_small_widget_layout_bold
        }

        if (viewConfiguration.theme == WidgetInfos.Theme.THEME_DEVICE) {
            layout = R.layout.clock_small_widget_layout_device_theme
        }

        val isBigLayout = isLargeLayout(heightPx)
        if (isBigLayout) {
            layout = R.layout.clock_small_widget_layout_58

            if (viewConfiguration.showsDetail) {
                layout = R.layout.clock_small_widget_layout_58_bold
            }

            if (viewConfiguration.theme == WidgetInfos.Theme.THEME_DEVICE) {
                layout = R.layout.clock_small_widget_layout_58_device_theme
            }
        }

        views.setLayout(layout)
        val roundedEdgesBackgroundRes =
            if (viewConfiguration.roundedEdges) R.drawable.small_widget_background else R.drawable.small_widget_square_background
        val backgroundRes = (if (backgroundOverride > 0) backgroundOverride else roundedEdgesBackgroundRes)
        views.backgroundRes = backgroundRes
        val requestedId = locationInfo.resolvedId

        // if location is the home location chosen by user
        val model = Host
        // It counts as a descendant when the location matches the widget's current selection and
        // differs from the device's geo location id.
        val isHome = DeviceUtils.isEqual(requestedId, model.widgetSelectionController.currentId)
        val isInvalidHome = requestedId != model.model.locationManager.myGeoLocation.locationId
        val isDescendant = isHome && isInvalidHome

        // ---------- Colorize widget icon and text ---------

        // descendants get a special color
        var iconAlpha = viewConfiguration.alpha
        var iconColor = viewConfiguration.lineColor
        if (isDescendant) {
            iconAlpha = 0.8f
            iconColor = -15630671
        }

        views.iconColor = iconColor
        views.iconAlpha = iconAlpha

        // Colorize widget according to forecast color
        val cd = colorOverride

        if (cd != null) {
            views.iconColor = cd.color
            views.iconAlpha = cd.alpha
        }

        // ---------- Filling icons with given color and alpha ----------------------
        views.fillColor = viewConfiguration.fillColor

        // ---------- Filling time and date --------------------------------------

        val formatting = TimeService.getFormatter()
        val localMs = moment.localMs

        // A null time gives an empty string, and a null or empty day hides the suffix.
        var timeText = formatting.formatTime(
            localMs,
            false,
            false
        ) ?: ""

        val day = formatting.formatDay(localMs)

        val showDate = !day.isNullOrEmpty()
        views.setSuffixVisible(showDate)

        // The day name is looked up with getDayOfWeek minus one, so getDayOfWeek must return a
        // value from 1 upward.
        if (controllersEnabled) {
            views.setTime(timeText)
            views.setSuffix(day)

            val dateMs = moment.localMs
            val dayName = DateNames.getShortDayNames()[TimeUtils.getDayOfWeek(dateMs) - 1]
            val dayOfMonth = "" + TimeUtils.getDayOfMonth(dateMs)
            val month = TimeUtils.getMonth(dateMs)
            views.setDayMonthText(
                formatDayMonthDate(
                    dayName,
                    DateNames.getLongMonthNames()[month],
                    dayOfMonth,
                    LocaleManager.toLanguageCode(LocaleManager.getCurrentLocale())
                )
            )
        } else {
            // The measurer gets the same size, layout flag and alert setting that chose the
            // layout, so it measures against the layout that will be shown.
            val dateTextMeasurer = DateTextMeasurer(context)
            dateTextMeasurer.heightPx = heightPx
            dateTextMeasurer.widthPx = widthPx
            dateTextMeasurer.isLargeLayout = isBigLayout
            dateTextMeasurer.showsAlert = viewConfiguration.showsAlert
            dateTextMeasurer.measure(views)

            var timeZone = moment.getTimeZone()

            // When the moment is not relative, the device offset divided by 60 is added to its
            // zone; an offset of 120 adds 2.0 before formatting.
            if (!moment.isRelative()) {
                val localCorrection = TimeUtils.timezoneOffset / 60f
                timeZone += localCorrection
            }

            val gmtString = formatGmtOffset(timeZone)
            views.setGmtText(gmtString)
            print("ClockSmallViewController, gmtString=" + gmtString + ", timeZone=" + timeZone + ", isDeviceTimeZone=" + moment.isRelative() + ", localGmtCorrectionMinutes=" + TimeUtils.timezoneOffset)
            views.setDateText(buildDateText())
        }

        val info = LocationCache.findInfo(requestedId)
        if (info == null) {
            severe("WidgetController.updateRemoteViews(), info is null, locationId=$requestedId, skipped")
            return null
        }
        views.setLocationName(info.displayName)
        val weather = momentModel.momentWeather

        // Detail is hidden when there is no weather data or the weather carries an alerts flag,
        // but the temperature text is set either way.
        var noWeatherInfo = !weather.hasData || weather.hasAlertsFlag()
        val airTemperature = formatAirTemperature(weather, false, false)
        views.setTemperatureText(airTemperature)
        val gone = if (noWeatherInfo) View.INVISIBLE else View.VISIBLE
        views.setDetailVisible(gone == View.VISIBLE)

        views.setTemperatureUnit(viewConfiguration.temperatureUnit)

        // The icon name is set only while the detail is visible, so a hidden detail keeps whatever
        // icon the layout already has.
        if (gone == View.VISIBLE) {
            // conditions are displayed only together with the temperature
            val night = momentModel.isNight()
            val finalCode = IconResources.getTint() + buildConditionText(weather, night)
            views.setIconName(finalCode)
        }
        views.setShowsAlert(
            viewConfiguration.showsAlert,
        )

        // ---------- Alpha letting other widgets, if any, be shown from below
        views.setBackgroundAlpha(if (translucent) 51 else 255)

        // ---------------- Actions -----------------------------------------
        if (!translucent && hasActions) {
            views.setRefreshButton(
                WidgetController.createUpdatePendingIntent(
                    context,
                    viewConfiguration.cellCount,
                    locationInfo.requestedId,
                    6
                )
            )

            val alarmIntent = DeviceUtils.createAlarmsIntent()
            // Incrementing the shared requestCounter before each use gives every pending intent
            // its own request code.
            val pendingIntent = getActivity2(context, ++WidgetController.requestCounter, alarmIntent, 0)
            views.setRefreshIntent(pendingIntent)


            // calendar
            val calendarIntent = Intent(Intent.ACTION_VIEW)
            val calendarPackageName = "com.google.android.gmtCalendar"
            calendarIntent.setComponent(
                ComponentName(
                    calendarPackageName,
                    "com.android.gmtCalendar.LaunchActivity"
                )
            )
            // The calendar intent is attached only if some installed activity can handle it;
            // otherwise no calendar click is set.
            if (DeviceUtils.canHandleIntent(context, calendarIntent)) {
                val calendarPendingIntent =
                    getActivity2(context, ++WidgetController.requestCounter, calendarIntent, 0)
                views.setCalendarIntent(calendarPendingIntent)
            }

            // The action builders run again on each call, so each rebuild gets new pending
            // intents.
            if (firstActionBuilder != null) {
                views.setFirstAction(firstActionBuilder!!.build())
            }

            if (secondActionBuilder != null) {
                views.setSecondAction(secondActionBuilder!!.build())
            }
        }

        return views
    }

    @WorkerThread
    fun initControllers() {
        if (controllersEnabled) {
            dateController = TickTimer()
            clockController = TickTimer()
        }
    }

    @UiThread
    fun setBackgroundOverride(backgroundOverride: Int) {
        this.backgroundOverride = backgroundOverride
    }

    @UiThread
    fun setColorOverride(colorOverride: ForecastData?) {
        this.colorOverride = colorOverride
    }

    @UiThread
    fun setFirstActionBuilder(firstActionBuilder: PendingIntentBuilder?) {
        this.firstActionBuilder = firstActionBuilder
    }

    @UiThread
    fun setHasActions(hasActions: Boolean) {
        this.hasActions = hasActions
    }

    @UiThread
    fun setSecondActionBuilder(secondActionBuilder: PendingIntentBuilder?) {
        this.secondActionBuilder = secondActionBuilder
    }

    @UiThread
    fun setSize(widthPx: Int, heightPx: Int, isPortraitOrientation: Boolean) {
        this.widthPx = widthPx
        this.heightPx = heightPx
        val isBigLayout = isLargeLayout(heightPx)
        Logger.debug(
            logTag, "setSize: w=%d, h=%d, port=%b, big=%b",
                widthPx, heightPx, isPortraitOrientation, isBigLayout
        )
    }


    @UiThread
    fun start() {
        log("start")
        if (!controllersEnabled) return

        dateController.updateSignal.addListenerNow { this.onDateTick() }

        clockController.updateSignal.addListenerNow { this.onClockTick() }

        scheduleDateTick()
        dateController.start()

        scheduleClockTick()
        clockController.start()
    }

    companion object
}
