/*
 * Builds display strings for durations, clock times and GMT offsets, parses offset text back to
 * hours, and counts the days before a month. The helpers share padTwoDigits and LocaleManager
 * strings, and the object keeps no state besides one compiled pattern.
 */
package app.time

import util.Interpolation
import app.locale.LocaleManager
import math.MathUtils

/**
 * String formatting utilities for time and duration display.
 */
internal object TimeFormat {

    /**
     * Formats a duration in seconds as a localized "ago" text.
     */
    @JvmStatic
    fun formatDuration(value: Float, showSeconds: Boolean = false): String {
        // NaN throws IllegalStateException; negative values are formatted by their magnitude.
        check(!value.isNaN())
        val negative = value < 0f
        val remaining = if (negative) -value else value
        // Each unit is floored from the one before it; e.g. 3725 s gives 62 minutes, 1 hour and 0
        // days.
        val totalMinutes = Math.floor(remaining / 60.0).toInt()
        val totalHours = Math.floor(totalMinutes / 60.0).toInt()
        val days = Math.floor(totalHours / 24.0).toInt()
        // A day or more drops hours and minutes: 90000 s is 25 hours, so the result is "1 day
        // ago".
        if (days > 0) {
            return if (days == 1) "1 " + LocaleManager.getString("day ago") else days.toString() + " " + LocaleManager.getString("days ago")
        }
        // A nonzero negative duration gets a leading plus.
        var result = if (remaining != 0f && negative) "+" else ""
        if (totalHours != 0) result += totalHours.toString() + " " + LocaleManager.getString("id_short_hour") + " "
        val minutes = totalMinutes % 60
        // Minutes are padded only after an hour part, so 3725 s reads 1 hour, then 02 minutes,
        // with the localized unit strings.
        result += (if (totalHours != 0) padTwoDigits(minutes) else minutes.toString()) + " " + LocaleManager.getString("id_short_minute")
        if (showSeconds) {
            // Seconds are the remainder of the full value, padded to two digits, with no space
            // before their unit.
            result += " " + padTwoDigits((remaining % 60).toInt()) + LocaleManager.getString("id_short_second")
        }
        return LocaleManager.format("{0} ago", result)
    }

    /**
     * Formats day of week and date with language-appropriate ordering.
     */
    @JvmStatic
    fun formatDayDate(dayText: String, dateText: String, lang: String): String {
        // Japanese puts the date first with the 日 suffix; other languages put the day text first.
        return if (lang == "ja") {
            "${dateText}日 $dayText"
        } else {
            "$dayText $dateText"
        }
    }

    /**
     * Formats day, month, and date with language-specific ordering.
     */
    @JvmStatic
    fun formatDayMonthDate(dayText: String, monthText: String, dateText: String, lang: String): String {
        return if (lang == "ja") {
            "$monthText${dateText}日 $dayText"
        } else {
            "$dayText $monthText $dateText"
        }
    }

    /**
     * Formats a float value of hours as clock time.
     */
    @JvmStatic
    fun formatClock(value: Float): String? {
        if (value.isNaN()) return null
        var hours = Math.floor(value.toDouble()).toInt()
        // Negative hours are truncated toward zero, so -2.5 gives -2 rather than -3; the minutes
        // are printed as an absolute value.
        if (value < 0) hours = -Math.floor(-value.toDouble()).toInt()
        return hours.toString() + ":" + padTwoDigits(Math.abs(MathUtils.floorFloatToInt(Interpolation.fraction(value) * 60)))
    }

    /**
     * Formats a float value of hours as hours and minutes text.
     */
    @JvmStatic
    fun formatHoursMinutesText(value: Float): String? {
        if (value.isNaN()) return null
        var hours = Math.floor(value.toDouble()).toInt()
        if (value < 0) hours = -Math.floor(-value.toDouble()).toInt()
        var result = ""
        if (hours != 0) result += hours.toString() + " " + LocaleManager.getString("id_short_hour") + " "
        // Same split as formatClock, except a zero hour part is left out.
        result += Math.abs(MathUtils.floorFloatToInt(Interpolation.fraction(value) * 60)).toString() + " " + LocaleManager.getString("id_short_minute")
        return result
    }

    @JvmStatic
    fun formatGmtOffset(offset: Float): String {
        val gmt = offset
        // Offsets wrap at 24, so 26 becomes 2 and -26 becomes -2; the hours then truncate toward
        // zero.
        val gmt1 = gmt % 24
        val hours = (if (gmt1 < 0) -Math.floor(-gmt1.toDouble()) else Math.floor(gmt1.toDouble())).toInt()
        val builder = StringBuilder()
        builder.append("GMT")
        if (gmt1 >= 0) builder.append("+")
        else builder.append("-")
        // hours / 10 is 0 for -9 to 9, so single-digit hours get a leading zero; e.g. -3.5 gives
        // GMT-03, then 30 minutes, giving GMT-0330.
        if (hours / 10 == 0) builder.append("0")
        builder.append(Math.abs(hours))
        val minutes = Math.floor(Math.abs(gmt1 - hours) * 60.0).toInt()
        if (minutes / 10 == 0) builder.append("0")
        builder.append(minutes)
        return builder.toString()
    }

    /**
     * Days in the year before the 1-based month: 30 for each earlier month plus a correction, with
     * any year divisible by 4 counted as leap.
     */
    @JvmStatic
    fun getMonthDayOffset(month: Int, year: Int): Long {
        var dayOffset = 0
        if (month > 1) {
            dayOffset = 1
            if (month > 2) {
                dayOffset = 1 - (if (year % 4 == 0) 1 else 2)
                if (month > 3) {
                    dayOffset = 2 - (if (year % 4 == 0) 1 else 2)
                    if (month > 5) {
                        dayOffset = 3 - (if (year % 4 == 0) 1 else 2)
                        if (month > 7) {
                            dayOffset = 4 - (if (year % 4 == 0) 1 else 2)
                            if (month > 8) {
                                dayOffset = 5 - (if (year % 4 == 0) 1 else 2)
                                if (month > 10) {
                                    dayOffset = 6 - (if (year % 4 == 0) 1 else 2)
                                }
                            }
                        }
                    }
                }
            }
        }
        // E.g. March gives 60 - 1 = 59 in a common year and 60 in a leap year; December gives 330
        // + 4 = 334.
        return ((month - 1) * 30).toLong() + dayOffset
    }

    @JvmStatic
    fun isInHourRange(hour: Float, hoursFrom: Float, hoursTo: Float): Boolean {
        @Suppress("NAME_SHADOWING") var hour = hour
        @Suppress("NAME_SHADOWING") var to = hoursTo
        // A range whose end is below its start wraps past midnight: 22 to 2 becomes 22 to 26, and
        // hour 1 becomes 25, which lies inside.
        if (to < hoursFrom) {
            to += 24f
            if (hour < hoursFrom) hour += 24f
        }
        // Both ends are excluded, so an hour equal to hoursFrom or hoursTo is outside.
        return hour > hoursFrom && hour < to
    }

    @JvmStatic
    fun parseOffset(value: String?): Float {
        if (value == null) return Float.NaN
        // find searches anywhere in the text, so a prefix such as GMT is skipped; null or no match
        // gives NaN.
        val result = timePattern.find(value) ?: return Float.NaN
        var factor = 1
        if (result.groupValues[1].length > 0) factor = -1
        // Seconds, if present, are ignored; e.g. "-3:30" gives -1 * (3 + 30 / 60) = -3.5.
        return factor * (result.groupValues[2].toInt() + result.groupValues[3].toInt() / 60f)
    }

    @JvmStatic
    fun padTwoDigits(value: Int): String {
        val valueStr = value.toString()
        // Only one-character strings are padded, so -5 stays "-5".
        return if (valueStr.length == 1) "0$valueStr" else valueStr
    }

    /**
     * Groups: 1 is the optional minus, 2 the hours, 3 the minutes, and 5 the optional seconds.
     */
    private val timePattern: Regex = Regex("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", RegexOption.IGNORE_CASE)
}
