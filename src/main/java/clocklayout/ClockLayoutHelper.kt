package clocklayout

import android.content.Context
import android.text.format.DateFormat
import app.location2.LocationCache
import app.moment.MomentModel
import app.time.TimeFormat
import app.time.TimeService
import app.util.DimenUtils2
import yo.app.R
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Lays out the big clock widget whose clock, AM/PM and date views keep time by themselves
 * (TextClock): the text sizes and paddings for the widget's size, the time zone of the location,
 * the date format, whether the next alarm fits beside the date and whether the location name
 * goes below the date for want of width.
 */
class ClockLayoutHelper(private val context: Context) {
    private val textLayouter = TextLayouter(context)
    private val textMeasurer = TextMeasurer(context)
    private var width = 0
    private var height = 0
    private var timeZoneHours = 0f
    private var locationName: String? = null

    class TextLayouts(
        @JvmField val clock: TextLayoutResult,
        @JvmField val ampm: TextLayoutResult,
    )

    class ClockLayout(
        @JvmField val timeZone: String,
        @JvmField val format: CharSequence,
        @JvmField val ampmVisible: Boolean,
        @JvmField val isLocationBelow: Boolean,
        @JvmField val hasAlarm: Boolean,
        @JvmField val alarmText: String?,
        private val layouts: TextLayouts,
    ) {
        fun textLayouts(): TextLayouts = layouts
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /**
     * Takes the location name from the widget's moment model.
     */
    fun update(momentModel: MomentModel) {
        locationName = momentModel.location.getEffectiveName()
    }

    /**
     * The time zone of the location with the given id.
     */
    fun setTimeZone(locationId: String?) {
        val info = LocationCache.findInfo(locationId) ?: return
        timeZoneHours = info.getTimeZone()
        if (locationName == null) locationName = info.displayName
    }

    fun layout(): ClockLayout {
        val tall = height >= DimenUtils2.dpToPx(context, 145f).roundToInt()
        val clockSize = DimenUtils2.dpToPx(context, if (tall) 64 else 48)
        val padding = DimenUtils2.dpToPx(context, 2)
        val formatter = TimeService.getFormatter()
        val clock = textLayouter.layout(width, clockSize, "00:00", padding)
        // The AM/PM text is a third of the clock size.
        val ampm = textLayouter.layout(0, clock.textSizePx / 3, "AM", padding)
        val ampmVisible = !formatter.is24Hour()

        val locale = Locale.getDefault()
        val shortFormat = DateFormat.getBestDateTimePattern(locale, "EEEdMMM")
        val longFormat = DateFormat.getBestDateTimePattern(locale, "EEEEdMMMM")
        val dateSize = context.resources.getDimensionPixelSize(
            if (tall) R.dimen.clock_widget_big_view_date_text_size else R.dimen.clock_widget_small_view_date_text_size
        )
        textMeasurer.textSize = dateSize
        val gap = DimenUtils2.dpToPx(context, 8)
        val sampleDate = DateFormat.format(longFormat, System.currentTimeMillis()).toString()
        val dateWidth = textMeasurer.measure(sampleDate)

        // The next alarm is shown when it fits beside the long date, with its icon.
        val alarmText = AlarmInfoProvider.nextAlarmText(context)
        var hasAlarm = false
        var format: CharSequence = shortFormat
        if (!alarmText.isNullOrEmpty()) {
            val alarmWidth = dateSize + gap + textMeasurer.measure(alarmText)
            hasAlarm = alarmWidth + gap + dateWidth < width
            if (hasAlarm) format = longFormat
        } else if (dateWidth < width) {
            format = longFormat
        }
        val usedWidth = (if (hasAlarm) dateSize + 2 * gap + textMeasurer.measure(alarmText) else 0) +
            textMeasurer.measure(DateFormat.format(format, System.currentTimeMillis()).toString())
        val locationWidth = textMeasurer.measure(locationName)
        val isLocationBelow = usedWidth + gap + locationWidth >= width

        return ClockLayout(
            TimeFormat.formatGmtOffset(timeZoneHours), format, ampmVisible, isLocationBelow, hasAlarm,
            alarmText, TextLayouts(clock, ampm)
        )
    }

}
