/*
 * Converts calendars to and from "yyyy-MM-dd" and "yyyy-MM-ddTHH:mm:ss" text, and hands out
 * calendars, preferring the one held by the current thread host. Parsing writes into the calendar
 * it is given and returns that same object, so a shared thread calendar is changed by it.
 * Formatting reads the fields back and turns Calendar's zero-based month into 1 to 12.
 */
package app.time

import app.analytics.Logger
import runtime.Clock
import java.util.Calendar

object Calendar2 {
    /**
     * Groups 1 to 3 hold year, month and day, 5 and 6 hold hour and minute, and 8 holds seconds;
     * the zone suffix is matched but never read, and find lets the match start anywhere in the
     * input.
     */
    private val DATE_TIME_PATTERN = Regex(
        "(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?",
        RegexOption.IGNORE_CASE,
    )

    private val DATE_PATTERN = Regex("(\\d{4})-(\\d\\d?)-(\\d\\d?)", RegexOption.IGNORE_CASE)

    /**
     * A new calendar of its own, not shared with the thread.
     */
    @JvmStatic
    fun create(): NativeCalendarWrapper = Clock.calendar()

    /**
     * Returns the host's handler calendar when both exist, so callers on that thread share one
     * mutable instance; otherwise it returns Clock.calendar().
     */
    @JvmStatic
    fun now(): NativeCalendarWrapper {
        val host = Clock.threadHost()
        if (host != null) {
            val calendar = host.handler
            if (calendar != null) {
                return calendar
            }
        }
        return Clock.calendar()
    }

    /**
     * Null gives null; e.g. year 2020, MONTH 0, DATE 5 gives "2020-01-05", and the year is not
     * padded.
     */
    fun formatDate(calendar: NativeCalendarWrapper?): String? = calendar?.let {
        "${it.getField(Calendar.YEAR)}-${TimeFormat.padTwoDigits(it.getField(Calendar.MONTH) + 1)}-${
            TimeFormat.padTwoDigits(
                it.getField(Calendar.DATE)
            )
        }"
    }

    fun formatDateTime(calendar: NativeCalendarWrapper?): String? = calendar?.let {
        "${formatDate(it)}T${TimeFormat.padTwoDigits(it.getField(Calendar.HOUR_OF_DAY))}:${
            TimeFormat.padTwoDigits(
                it.getField(Calendar.MINUTE)
            )
        }:${TimeFormat.padTwoDigits(it.getField(Calendar.SECOND))}"
    }

    fun parseDate(
        calendar: NativeCalendarWrapper,
        input: String,
    ): NativeCalendarWrapper {
        // Empty input fails this check with IllegalStateException; any other text with no match is
        // logged and throws IllegalArgumentException.
        check(input != "")
        val match = DATE_PATTERN.find(input)
        if (match == null) {
            Logger.instance.warn("input", input)
            throw IllegalArgumentException("unexpected input")
        }
        val year = match.groupValues[1].toInt()
        // There is no range check, so "2020-13-01" sets month 12.
        val month = match.groupValues[2].toInt() - 1
        val day = match.groupValues[3].toInt()
        return calendar.apply {
            // clear wipes the time of day, so the result is midnight of that date in the
            // calendar's zone.
            clear()
            setField(Calendar.YEAR, year)
            setField(Calendar.MONTH, month)
            setField(Calendar.DATE, day)
        }
    }

    fun parseDateTime(
        calendar: NativeCalendarWrapper,
        input: String,
        regex: Regex? = null,
    ): NativeCalendarWrapper {
        check(input != "")
        // A caller's regex must keep the same group numbers, since the groups are read by index.
        val actualRegex = regex ?: DATE_TIME_PATTERN
        val match = actualRegex.find(input)
        if (match == null) {
            Logger.instance.warn("input", input)
            throw IllegalArgumentException("unexpected input")
        }

        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt() - 1
        val day = match.groupValues[3].toInt()
        // A missing time part gives empty groups, read as 0, so "2020-01-05" gives 00:00:00.
        val hour = match.groupValues[5].let { if (it.isNotEmpty()) it.toInt() else 0 }
        val minute = match.groupValues[6].let { if (it.isNotEmpty()) it.toInt() else 0 }
        val second = match.groupValues[8].let { if (it.isNotEmpty()) it.toInt() else 0 }

        // The calendar is not cleared first; every date and time value comes from the match.
        return calendar.apply {
            set(year, month, day, hour, minute, second, 0)
        }
    }
}
