/*
 * Builds the RemoteViews for a large clock widget from a WidgetSession. buildViews picks a layout
 * by font, theme and size, then fills the clock, date, alarm, location and weather views and
 * colors the text from widgetInfos. When isLocalTime is false, the time, date format, time zone
 * and alarm come from ClockLayoutHelper and are handed to the views. Otherwise updateClockView and
 * updateDateView write the text from model.monitor.moment, and two TickTimers created in attach
 * and armed in start reschedule themselves for the next minute or day boundary and emit
 * updateSignal. widgetInfos, width and height must be set before buildViews runs.
 */
package yo.widget.clockwidget

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.device.info.DeviceUtils
import app.locale.DateNames
import app.locale.LocaleManager
import app.analytics.Logger
import app.system.SystemContext
import app.time.TimeFormat
import app.time.TimeService
import app.time.TimeUtils
import app.time.Moment
import app.util.DimenUtils2
import app.util.PendingIntents
import app.weather2.WeatherFormatter
import widget.render.WidgetBinder
import clocklayout.AlarmInfoProvider
import clocklayout.ClockLayoutHelper
import clocklayout.TextLayouter
import clocklayout.TextMeasurer
import debug.DebugFlags
import res.DimenRes
import app.location2.LocationCache
import rs.core.event.ActionSignal
import tj.PendingIntentBuilder
import tj.WidgetSession
import widget2.RemoteViewUtils
import yo.app.R
import yo.widget.WidgetController
import yo.widget.WidgetInfos
import kotlin.math.roundToInt

class ClockBigWidgetController(private val model: WidgetSession) : BaseWidgetController() {
    private val context: Context = SystemContext.getInstance().getAppContext()
    private val layoutHelper: ClockLayoutHelper
    /**
     * Built once in init and returned by buildViews whenever the session has no resolved location
     * id.
     */
    private val emptyViews: RemoteViews
    var width = 0
    var height = 0
        set(value) {
            field = value
            // isSmall turns true once the height reaches 145 dp in rounded pixels. This switches
            // buildViews to the _145 layouts and updateClockView to the 64 dp clock size.
            isSmall = value >= DimenUtils2.dpToPx(context, 145f).roundToInt()
        }

    private val isLocalTime = false

    private val textMeasurer = TextMeasurer(context)
    private val clockLayouter = TextLayouter(context)


    private var clockTimer: TickTimer? = null
    private var dateTimer: TickTimer? = null


    /**
     * Passed unchanged to WidgetBinder.bindWeather on every build.
     */
    var flagged = false
    lateinit var widgetInfos: WidgetInfos
    private var isSmall = false
    /**
     * Emitted after each clock or date tick so that listeners can rebuild the views. dispose
     * removes all of its listeners.
     */
    var updateSignal: ActionSignal = ActionSignal()

    /**
     * Both builders are built again on every buildViews. A null builder leaves its button without
     * a click intent.
     */
    var configurationIntent: PendingIntentBuilder? = null
    var refreshIntent: PendingIntentBuilder? = null

    private var logTag = "ClockBigViewController"

    init {
        layoutHelper = ClockLayoutHelper(context)
        emptyViews = RemoteViews(context.packageName, R.layout.empty_layout)
        if (DebugFlags.enabled) {
            // In debug builds the log tag becomes this instance's toString().
            logTag = toString()
        }
    }

    /**
     * getDayOfWeek is 1-based, so 1 is subtracted to index the day-name array. checkNotNull throws
     * if LocaleManager has no locale name.
     */
    private fun buildShortDate(): String {
        val p = model.monitor.moment.localMs
        val dayOfWeek = DateNames.getLongDayNames()[TimeUtils.getDayOfWeek(p) - 1]
        val dayOfMonth = "" + TimeUtils.getDayOfMonth(p)
        val monthOfYear: String = DateNames.getShortMonthNames().get(TimeUtils.getMonth(p))
        return TimeFormat.formatDayMonthDate(dayOfWeek, monthOfYear, dayOfMonth, LocaleManager.toLanguageCode(checkNotNull(LocaleManager.localeName)))
    }

    /**
     * Uses short day names. updateDateView swaps this text in for buildShortDate only when it fits
     * beside the alarm.
     */
    private fun buildLongDate(): String {
        val p = model.monitor.moment.localMs
        val dayOfWeek = DateNames.getShortDayNames()[TimeUtils.getDayOfWeek(p) - 1]
        val dayOfMonth = "" + TimeUtils.getDayOfMonth(p)
        val monthOfYear: String = DateNames.getShortMonthNames().get(TimeUtils.getMonth(p))
        return TimeFormat.formatDayMonthDate(dayOfWeek, monthOfYear, dayOfMonth, LocaleManager.toLanguageCode(checkNotNull(LocaleManager.localeName)))
    }

    private fun logDebug(message: String) {
        if (Logger.enabled) {
            Logger.debug(logTag, message)
        }
    }


    /**
     * Rescheduling happens before the emit. The new interval therefore lands in
     * TickTimer.intervalMs, which TickTimer reads when it re-arms after emitting.
     */
    private fun onClockTick() {
        logDebug("onClockControllerTick")
        scheduleClockTick()
        updateSignal.emit()
    }


    private fun onDateTick() {
        logDebug("onDateControllerTick")
        scheduleDateTick()
        updateSignal.emit()
    }

    private fun scheduleClockTick() {
        val d = model.monitor.moment
        // A moment that is not live gets no new interval, so the timer keeps its previous one.
        if (!d.isLive) return
        val p = d.localMs
        // Waits until 100 ms past the next full minute. Example: at 20.300 s the interval is
        // (60-20-1)*1000 + (1000-300+100) = 39800 ms, which lands at 60.100 s.
        val t = (60 - TimeUtils.getSecond(p) - 1) * 1000 + (1000 - p % 1000 + 100)
        logDebug("updateClockTimerInterval: next tick after $t")
        clockTimer?.setInterval(t)
    }

    private fun updateClockView(views: RemoteViews) {
        val d: Moment = model.monitor.moment
        val formatter = TimeService.formatter
        val p = d.localMs
        var clockText = formatter.formatTime(p, false, false)
        views.setTextViewText(R.id.clock, clockText)
        setColoredText(views, R.id.clock, clockText)
        var ampmText = formatter.formatAmPm(p)
        // The am/pm view is hidden when the formatter returns an empty string.
        var ampmVisible: Boolean = "" != ampmText

        // In debug builds the am/pm label is always shown as "AM".
        if (DebugFlags.enabled) {
            ampmText = "AM"
            ampmVisible = true
        }

        val clockTextSizeDefault: Int = DimenUtils2.dpToPx(context, 48)
        var clockTextSize = clockTextSizeDefault
        // The base clock size is 48 dp, or 64 dp when isSmall is true.
        if (isSmall) {
            clockTextSize = DimenUtils2.dpToPx(context, 64)
        }
        RemoteViewUtils.setTextSizePx(views, R.id.clock, clockTextSize)

        val clockPaddingDefaultDp = 2
        val clockPadding = DimenUtils2.dpToPx(context, clockPaddingDefaultDp)
        // The layouter can return a text size and vertical padding that differ from the requested
        // size. These values replace the size set just above.
        val layout = clockLayouter.layout(0, clockTextSize, clockText, clockPadding)
        RemoteViewUtils.setTextSizePx(views, R.id.clock, layout.textSizePx)
        views.setViewPadding(R.id.clock, 0, layout.paddingTop, 0, layout.paddingBottom)

        views.setViewVisibility(R.id.ampm, if (ampmVisible) View.VISIBLE else View.GONE)
        if (ampmVisible) {
            // The am/pm label targets a third of the clock size, for example 144 px gives 48 px,
            // before the layouter adjusts it.
            val offset = clockTextSize / 3 // make it smaller

            setColoredText(views, R.id.ampm, ampmText)
            val layout2 = clockLayouter.layout(0, offset, ampmText, clockPadding)
            RemoteViewUtils.setTextSizePx(views, R.id.ampm, layout2.textSizePx)
            views.setViewPadding(R.id.ampm, 0, layout2.paddingTop, 0, layout2.paddingBottom)
        }
        if (Logger.enabled) {
            Logger.print("ClockController, updated with text: $clockText")
        }
    }

    /**
     * Starts with the short date. If an alarm text exists, it measures the long date, the alarm
     * time, the icon width and the gaps at the date text size. The long date and the alarm are
     * shown only if the total is strictly less than width. Example: with width 400, icon plus gap
     * 40, alarm 60, date 280 and gap 10, the total of 390 fits.
     */
    private fun updateDateView(views: RemoteViews) {
        var dateText = buildShortDate()
        setColoredText(views, R.id.date, dateText)
        var nextAlarmText = AlarmInfoProvider.nextAlarmText(context)
        var alarmVisible = !TextUtils.isEmpty(nextAlarmText)
        var fullDateDisplayed = false
        if (alarmVisible && nextAlarmText != null) {
            val dateGapPx = context.resources.getDimensionPixelSize(DimenRes.dateGap)
            val dateIconGapPx = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
            val alarmIconWidthPx = dateIconGapPx + dateGapPx

            val dateTextSizePx: Int
            if (isSmall)
                dateTextSizePx = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
            else
                dateTextSizePx = context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)

            var alternativeDateText = buildLongDate()
            textMeasurer.textSize = dateTextSizePx
            val dateWidthPx = textMeasurer.measure(alternativeDateText)
            val alarmTimeWidthPx = textMeasurer.measure(nextAlarmText)
            val fullWidth = alarmIconWidthPx + alarmTimeWidthPx + dateWidthPx + dateGapPx
            fullDateDisplayed = fullWidth < width
            if (fullDateDisplayed) {
                dateText = alternativeDateText
                setColoredText(views, R.id.date, dateText)
            }
            // the alarm is only shown when it fits next to the full date
            alarmVisible = fullDateDisplayed
        }
        views.setViewVisibility(R.id.alarm_container, if (alarmVisible) View.VISIBLE else View.GONE)
        if (alarmVisible) {
            setColoredText(views, R.id.alarm_time, nextAlarmText)
            RemoteViewUtils.setViewColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)
            // Tapping the alarm area launches the intent from DeviceUtils.createAlarmsIntent.
            val intent = PendingIntents.getActivity2(context, 0, DeviceUtils.createAlarmsIntent(), 0)
            views.setOnClickPendingIntent(R.id.alarm_container, intent)
        }
    }


    private fun scheduleDateTick() {
        val d = model.monitor.moment
        if (!d.isLive) return
        val p = d.localMs
        // Waits until 100 ms past the next local midnight. Example: at 23:00:00.000 the remainder
        // is 82,800,000 ms, so t = 86,400,000 - 82,800,000 + 100 = 3,600,100 ms.
        val t: Long = 1000 * 60 * 60 * 24 - p % (1000 * 60 * 60 * 24) + 100
        logDebug("updateDateTimerInterval: next tick after $t")
        dateTimer?.setInterval(t)
    }

    /**
     * Every text write goes through here so that the color rule in applyTextColor is applied.
     */
    protected fun setColoredText(remoteViews: RemoteViews, i: Int, text: String?) {
        remoteViews.setTextViewText(i, text)
        applyTextColor(remoteViews, i)
    }

    /**
     * Timers are disposed and nulled, so a later start without a new attach fails its
     * checkNotNull.
     */
    override fun dispose() {
        logDebug("dispose")
        updateSignal.removeAll()
        if (dateTimer != null) {
            dateTimer!!.dispose()
            dateTimer = null
        }
        if (clockTimer != null) {
            clockTimer!!.dispose()
            clockTimer = null
        }
    }

    override fun handleIntent(intent: Intent): Boolean = false

    fun buildViews(): RemoteViews {
        // The helper receives the current size before any layout decision is made.
        layoutHelper.setSize(width, height)

        val locationId = model.model.getResolvedId() ?: return emptyViews
        val location = LocationCache.get(locationId)
        val id = location.id
        layoutHelper.update(model.monitor)

        var layoutId = R.layout.clock_widget_layout
        // Priority order: the device theme overrides bold, and isSmall replaces both with the
        // matching _145 variant.
        if (widgetInfos.boldFont) {
            layoutId = R.layout.clock_widget_layout_bold
        }
        if (widgetInfos.theme == WidgetInfos.Theme.THEME_DEVICE) {
            layoutId = R.layout.clock_widget_layout_device_theme
        }

        if (isSmall) {
            layoutId = R.layout.clock_widget_layout_145
            if (widgetInfos.boldFont) {
                layoutId = R.layout.clock_widget_layout_145_bold
            }
            if (widgetInfos.theme == WidgetInfos.Theme.THEME_DEVICE) {
                layoutId = R.layout.clock_widget_layout_145_device_theme
            }
        }

        var views = RemoteViews(context.packageName, layoutId)
        // The device theme uses no custom background. Its views are instead wrapped in a plain
        // frame at the end.
        if (widgetInfos.theme != WidgetInfos.Theme.THEME_DEVICE) {
            WidgetBinder.bindBackground(views, R.id.widget_background, widgetInfos, model.isCustomLocation)
        }

        var locationViewId = R.id.location_name
        if (isLocalTime) {
            updateDateView(views)
            updateClockView(views)
        } else {
            layoutHelper.setTimeZone(id)
            val c = layoutHelper.layout()
            RemoteViewUtils.setViewVisible(views, R.id.ampm, c.ampmVisible)
            // These calls invoke the views' own setTimeZone, setFormat12Hour and setFormat24Hour
            // methods by name, passing the location's time zone and format. No fixed time text is
            // written in this branch.
            views.setString(R.id.ampm, "setTimeZone", c.timeZone)
            applyTextColor(views, R.id.ampm)
            views.setString(R.id.clock, "setTimeZone", c.timeZone)
            applyTextColor(views, R.id.clock)
            val clockLayout = c.textLayouts().clock
            RemoteViewUtils.setTextSizePx(views, R.id.clock, clockLayout.textSizePx)
            views.setViewPadding(R.id.clock, 0, clockLayout.paddingTop, 0, clockLayout.paddingBottom)
            val ampmLayout = c.textLayouts().ampm
            views.setViewPadding(R.id.ampm, 0, ampmLayout.paddingTop, 0, ampmLayout.paddingBottom)
            views.setTextViewTextSize(R.id.ampm, TypedValue.COMPLEX_UNIT_PX, ampmLayout.textSizePx.toFloat())
            // The same format is given for both 12- and 24-hour modes, so the date does not depend
            // on the device's clock setting.
            views.setCharSequence(R.id.date, "setFormat24Hour", c.format)
            views.setCharSequence(R.id.date, "setFormat12Hour", c.format)
            views.setString(R.id.date, "setTimeZone", c.timeZone)
            applyTextColor(views, R.id.date)
            // Only one of the two location views is shown. The other is hidden here, and the
            // chosen one is made visible after the branch.
            locationViewId = if (c.isLocationBelow) R.id.location_name_below else R.id.location_name
            RemoteViewUtils.setViewVisible(views, if (!c.isLocationBelow) R.id.location_name_below else R.id.location_name, false)
            RemoteViewUtils.setViewVisible(views, R.id.alarm_container, c.hasAlarm)
            // The empty gap views fill the space above and below the underline only when there is
            // no alarm.
            RemoteViewUtils.setViewVisible(views, R.id.underline_box_top_empty_gap, !c.hasAlarm)
            RemoteViewUtils.setViewVisible(views, R.id.underline_box_bottom_empty_gap, !c.hasAlarm)
            if (c.hasAlarm) {
                setColoredText(views, R.id.alarm_time, c.alarmText)
                RemoteViewUtils.setViewColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)
                val intent = PendingIntents.getActivity2(context, 0, DeviceUtils.createAlarmsIntent(), 0)
                views.setOnClickPendingIntent(R.id.alarm_container, intent)
            }
        }
        RemoteViewUtils.setViewVisible(views, locationViewId, true)
        setColoredText(views, locationViewId, location.displayName)
        val e = model.monitor.momentWeather
        val temperatureText: String = WeatherFormatter.formatAirTemperature(e, false, false)
        // A temperature of "?" marks missing weather data. In that case the icon is hidden and the
        // wind text is forced to "?".
        val haveData = ("?" != temperatureText)
        setColoredText(views, R.id.temperature, temperatureText)
        val iconSet = widgetInfos.resolveIconSet(context)
        WidgetBinder.bindWeatherIcon(views, R.id.weather_icon, iconSet, model.monitor)
        RemoteViewUtils.setViewVisible(views, R.id.weather_icon, haveData)
        val windSpeedText = WeatherFormatter.formatWindSpeed(e)
        val arrow: String = WeatherFormatter.formatWindArrow(e)
        var windText = windSpeedText
        if (!TextUtils.isEmpty(arrow)) {
            windText = windSpeedText + " " + arrow
        }
        windText = if (haveData) windText else "?"
        setColoredText(views, R.id.wind, windText)
        val info = model.info
        RemoteViewUtils.setViewVisible(views, R.id.buttons_container,info.isShowControls())

        WidgetBinder.bindWeather(views, widgetInfos, flagged)

        // The configuration view is hidden on API level 31 and above.
        RemoteViewUtils.setViewVisible(views, R.id.configuration, if (Build.VERSION.SDK_INT >= 31) false else true)

        val configurationIntent = configurationIntent
        if (configurationIntent != null) {
            views.setOnClickPendingIntent(R.id.btn_configuration, configurationIntent.build())
        }

        val refreshIntent = refreshIntent
        if (refreshIntent != null) {
            views.setOnClickPendingIntent(R.id.btn_refresh, refreshIntent.build())
        }

        // For the device theme, the finished views are nested inside a fresh empty_layout root,
        // and that frame is what gets returned.
        if (widgetInfos.theme == WidgetInfos.Theme.THEME_DEVICE) {
            val frame = RemoteViews(context.packageName, R.layout.empty_layout)
            frame.removeAllViews(R.id.empty_layout_root)
            frame.addView(R.id.empty_layout_root, views)
            views = frame
        }
        return views
    }

    fun attach(widgetController: WidgetController) {
        // Timers exist only when isLocalTime is true. start relies on this call having run first.
        if (!isLocalTime) return

        dateTimer = TickTimer()
        clockTimer = TickTimer()
    }

    fun start() {
        logDebug("start")
        // Order matters: the date interval is set before the timer starts, because TickTimer.start
        // uses the stored interval as its first delay.
        if (!isLocalTime) return
        checkNotNull(dateTimer)
        scheduleDateTick()
        dateTimer!!.updateSignal.connectAction { runDateTick(this) }
        dateTimer!!.start()
        checkNotNull(clockTimer)
        clockTimer!!.updateSignal.connectAction { runClockTick(this) }
        scheduleClockTick()
        clockTimer!!.start()
    }

    protected fun applyTextColor(remoteViews: RemoteViews, textViewId: Int): Unit {
        if (widgetInfos.theme == WidgetInfos.Theme.THEME_DEVICE)
            return

        // Forces a fully opaque alpha onto the configured color. For example, 0x00336699 becomes
        // 0xff336699.
        remoteViews.setTextColor(textViewId, 0xff000000.toInt() or widgetInfos.textColor)
    }

    companion object {
        /**
         * Static forwarders to the private tick handlers, used by the lambdas connected in start.
         */
        private fun runDateTick(c: ClockBigWidgetController) {
            c.onDateTick()
        }

        private fun runClockTick(c: ClockBigWidgetController) {
            c.onClockTick()
        }
    }
}
