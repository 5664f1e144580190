package app.time

import app.time.TimeFormat.padTwoDigits

/**
 * Formats clock times after a pattern: "H:mm:ss" gives the 24-hour clock, "h:mm:ss" the 12-hour
 * clock with an AM/PM marker. A doubled hour letter pads the hour to two digits; a "d" in the
 * pattern makes formatDay give the day of the month.
 */
class TimeFormatter private constructor(val pattern: String) {

    fun is24Hour(): Boolean {
        return pattern.contains('H')
    }

    fun is24HourFormat(): Boolean {
        return is24Hour()
    }

    fun format(time: Long): String {
        return format(time, false, true)
    }

    /**
     * An undefined time (0) gives an empty text. Seconds are shown only when the pattern has
     * them; the AM/PM marker only on the 12-hour clock.
     */
    fun format(time: Long, showSeconds: Boolean, showAmPm: Boolean): String {
        if (TimeUtils.isUndefined(time)) {
            return ""
        }
        var text = formatHours(time) + ":" + padTwoDigits(TimeUtils.getMinute(time))
        if (showSeconds && pattern.contains('s')) {
            text += ":" + padTwoDigits(TimeUtils.getSecond(time))
        }
        if (showAmPm && !is24Hour()) {
            text += " " + formatAmPm(time)
        }
        return text
    }

    fun formatTime(time: Long, showSeconds: Boolean, showAmPm: Boolean): String? {
        return format(time, showSeconds, showAmPm)
    }

    /**
     * The hour alone: 0 to 23 on the 24-hour clock, 1 to 12 on the 12-hour one.
     */
    fun formatHours(time: Long): String {
        val hour = TimeUtils.getHour(time)
        val h = if (is24Hour()) hour else (hour + 11) % 12 + 1
        return if (pattern.startsWith("HH") || pattern.startsWith("hh")) padTwoDigits(h) else h.toString()
    }

    fun formatHour(time: Long): String {
        return formatHours(time)
    }

    /**
     * Empty on the 24-hour clock.
     */
    fun formatAmPm(time: Long): String {
        if (is24Hour()) {
            return ""
        }
        return if (TimeUtils.getHour(time) < 12) "AM" else "PM"
    }

    /**
     * Null when the pattern shows no day.
     */
    fun formatDay(time: Long): String? {
        if (!pattern.contains('d') || TimeUtils.isUndefined(time)) {
            return null
        }
        return TimeUtils.getDayOfMonth(time).toString()
    }

    companion object {
        @JvmStatic
        fun create(pattern: String): TimeFormatter {
            return TimeFormatter(pattern)
        }

        @JvmStatic
        fun format(formatter: TimeFormatter, time: Long, showSeconds: Boolean, showAmPm: Boolean, showDay: Boolean = false): String {
            val text = formatter.format(time, showSeconds, showAmPm)
            val day = if (showDay) formatter.formatDay(time) else null
            return if (day.isNullOrEmpty()) text else "$day $text"
        }

        /**
         * Formats time with the formatter in force now.
         */
        @JvmStatic
        fun format(now: Long, time: Long, showSeconds: Boolean, showAmPm: Boolean): String {
            return format(TimeService.getFormatter(), time, showSeconds, showAmPm)
        }

        /**
         * time is GMT; it is shown at the given offset in hours (NaN: the device's offset).
         */
        @JvmStatic
        fun formatTime(timeZone: Float, time: Long, showSeconds: Boolean, showAmPm: Boolean): String {
            return format(TimeService.getFormatter(), TimeUtils.fromLocal(time, timeZone), showSeconds, showAmPm)
        }
    }
}
