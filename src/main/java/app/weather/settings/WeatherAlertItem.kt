/*
 * Presents one weather alert as a list row: its title, area lines, severity color and a time text.
 * The onset and end times become Moments in the time zone of the alert's location. These Moments
 * are created lazily on first use and are null when the time is undefined. getTimeText checks the
 * cases in order: expired, live, a range starting after tomorrow with explicit dates, and
 * otherwise a range built from the two label helpers.
 */
package app.weather.settings

import app.location2.LocationCache
import app.locale.LocaleManager
import app.time.Moment
import app.time.TimeUtils
import app.weather.alert.WeatherAlert
import rs.lib.mp.ui.ScopedViewModel
class WeatherAlertItem(val alert: WeatherAlert): ScopedViewModel() {

    /**
     * Looked up once at construction; its time zone is used for both the start and the end Moment.
     */
    private val location = LocationCache.get(alert.locationId)

    override fun onDispose() {
    }

    private val startRange by lazy { createStartRange() }
    private val endRange by lazy { createEndRange() }

    /**
     * Formats endRange. It uses the short timeText when the end is current local time, or when
     * both the end and the start fall tomorrow; otherwise it uses fullLabel. It returns "?" when
     * there is no end.
     */
    private fun getStartLabel(): String {
        return endRange?.let {
            if (!it.isCurrentLocal && (!it.isTomorrow || startRange?.isTomorrow != true))
                it.fullLabel
            else
                it.timeText
        } ?: "?"
    }

    /**
     * Formats startRange. It uses timeText only when the start is current local time and the end
     * is today; otherwise it uses fullLabel. It returns "?" when there is no start.
     */
    private fun getEndLabel(): String {
        return startRange?.let {
            if (it.isCurrentLocal && endRange?.isToday == true)
                it.timeText
            else
                it.fullLabel
        } ?: "?"
    }

    private fun createStartRange(): Moment? {
        val m = alert.onset
        return if (TimeUtils.isUndefined(m)) {
            null
        } else {
            Moment(m, location.getTimeZone())
        }
    }

    private fun createEndRange(): Moment? {
        val m = alert.ends
        return if (TimeUtils.isUndefined(m)) {
            null
        } else {
            Moment(m, location.getTimeZone())
        }
    }

        fun hasDetails(): Boolean {
            // True when either text exists, even if the other is null.
            return alert.description != null || alert.instruction != null
        }


    fun getAlertLines(): Array<String>? {
        return alert.area?.names
    }

    fun getAlertTitle(): String? {
        return alert.description ?: alert.summary
    }

    /**
     * Each known severity string maps to its own RGB int with no alpha bits; a null or unknown
     * severity gets the last value.
     */
    fun getSeverityColor(): Int {
        return when {
            alert.severity == "extreme" -> 0xAF1900
            alert.severity == "severe" -> 0xC67711
            alert.severity == "moderate" -> 0x117EB1
            else -> 0x69B3C5
        }
    }

    fun getDefaultColor(): Int {
        return 0x6A9343
    }


    fun isExpired(): Boolean {
        // An alert with no end time is never expired.
        return endRange?.isBeforeToday == true
        }

    fun isLive(): Boolean {
        // Requires a start before today; an alert with no start time is never live.
        return startRange?.isBeforeToday == true && !isExpired()
        }

    fun getTimeText(): String {
        val start = startRange
        val end = endRange
        // Expired is checked before live, so an alert that qualifies for both shows only the
        // expired text.
        return when {
            isExpired() -> LocaleManager.translate("Weather expired")
            isLive() -> {
                val liveLabel = LocaleManager.translate("LIVE")
                if (end == null) {
                    liveLabel
                } else {
                    "$liveLabel — ${getStartLabel()}"
                }
            }
            start != null && end != null && start.isAfterTomorrow -> {
                // Same day: date and both times; otherwise days within one month, or two full dates
                val startTime = start.localTime
                val endTime = end.localTime
                // Example: 9:00 to 17:00 on one day gives the date, "9:00 — 17:00". Days 3 to 5 of
                // one month give the month with "3 — 5". A range across months gives two full
                // dates.
                if (TimeUtils.getDayStart(startTime) == TimeUtils.getDayStart(endTime)) {
                    val time1 = "${TimeUtils.formatDate(startTime)} ${TimeUtils.formatTimeHm(startTime)}"
                    val time2 = TimeUtils.formatTimeHm(endTime)
                    "$time1 — $time2"
                } else if (TimeUtils.monthOf(startTime) == TimeUtils.monthOf(endTime)) {
                    TimeUtils.formatMonthDate(TimeUtils.monthOf(startTime), "${TimeUtils.formatDayOfMonth(startTime)} — ${TimeUtils.formatDayOfMonth(endTime)}")
                    } else {
                    val time1 = TimeUtils.formatDate(startTime)
                    val time2 = TimeUtils.formatDate(endTime)
                    "$time1 — $time2"
                    }
                }
            else -> {
                // The start label comes first, followed by the end label when an end exists.
                val range = getEndLabel()
                if (end == null) range else "$range — ${getStartLabel()}"
            }
        }
    }

}
