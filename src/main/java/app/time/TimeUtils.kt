/*
 * Helpers for times held as Long epoch milliseconds, where 0 means unset: most functions return 0,
 * null or NaN for it, or fail a check. Field reads set a calendar, taken from the current thread
 * host or from Clock, to the time and read it, so they follow the calendar's zone. Truncation and
 * day counts are plain arithmetic on 86,400,000 ms days from the epoch. The current time is
 * fixedTime when set, or system time shifted by timezoneOffset minutes. Offsets are Float hours,
 * where NaN means the calendar zone's own offset. The last group of functions are aliases under
 * other callers' names.
 */
package app.time

import runtime.Clock
import app.locale.DateNames
import app.locale.LocaleManager
import rs.core.event.ActionSignal
import rs.core.severe
import app.time.TimeFormat.padTwoDigits
import java.util.Calendar.DATE
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.DST_OFFSET
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.MONTH
import java.util.Calendar.SECOND
import java.util.Calendar.YEAR
import java.util.Calendar.ZONE_OFFSET
import kotlin.math.floor

object TimeUtils {

    /**
     * This is the host's timer calendar or Clock.alternateCalendar(), and only offsetMillis reads
     * it.
     */
    private val calendarAlt: NativeCalendarWrapper
        get() {
            val host = Clock.currentThreadHost()
            if (host != null) {
                val calendar = host.timer
                if (calendar != null) {
                    return calendar
                }
            }
            return Clock.alternateCalendar()
        }

    private var useSystemOffset: Boolean = false

    /**
     * These are minutes added in getCurrentTime; the value reads as 0 while useSystemOffset is
     * true.
     */
    @JvmStatic
    var timezoneOffset: Int = 0
        get() {
            if (useSystemOffset) {
                return 0
            }
            return field
        }

    /**
     * A nonzero value replaces the clock in getCurrentTime, and 0 uses the real clock.
     */
    private var fixedTime = 0L

    private val ISO_DATE_TIME_PATTERN = Regex(
        "(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?((.[0-9]+)?Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?",
        RegexOption.IGNORE_CASE,
    )

    /**
     * This is the zone offset plus the DST offset, or the zone offset alone when isDirty is true;
     * e.g. 3,600,000 + 3,600,000 = 7,200,000 ms.
     */
    private val offsetMillis: Int
        get() {
            val calendar = calendarAlt
            val baseOffset = calendar.getField(ZONE_OFFSET)
            if (calendar.isDirty == true) {
                return baseOffset
            }
            return baseOffset + calendar.getField(DST_OFFSET)
        }

    /**
     * E.g. 7,200,000 ms gives hour 2 since the epoch.
     */
    @JvmStatic
    fun toHours(ldate: Long): Long {
        check(ldate != 0L) { "ldate is NaN" }
        return floor((ldate / 3600000).toDouble()).toLong()
    }

    /**
     * Like the other get* field readers, it sets the shared calendar to ldate, so the result is in
     * the calendar's zone and not in epoch days.
     */
    @JvmStatic
    fun getMinute(ldate: Long): Int {
        check(ldate != 0L) { "ldate is NaN" }
        val calendar = calendar
        calendar.setTimeInMillis(ldate)
        return calendar.getField(MINUTE)
    }

    @JvmStatic
    fun toMinutes(ldate: Long): Long {
        check(ldate != 0L) { "ldate is NaN" }
        val d = (ldate / 60000).toDouble()
        return floor(d).toLong()
    }

    @JvmStatic
    fun getMonth(ldate: Long): Int {
        check(ldate != 0L) { "ldate is NaN" }
        val calendar = calendar
        calendar.setTimeInMillis(ldate)
        return calendar.getField(MONTH)
    }

    /**
     * Whole seconds of the epoch day as hours, with no zone applied: 129,601,234 ms becomes
     * 129,601,000, which mod 86,400,000 is 43,201,000, so 12.00028.
     */
    @JvmStatic
    fun getRealHourOfDay(ldate: Long): Float {
        if (ldate == 0L) {
            return Float.NaN
        }
        val time = (ldate / 1000 * 1000) % 86400000
        return time.toFloat() / 3600000f
    }

    /**
     * Minutes within the hour, with millis dropped: 90,500 ms becomes 90,000, which gives 1.5.
     */
    @JvmStatic
    fun getRealMinute(ldate: Long): Float {
        if (ldate == 0L) {
            return Float.NaN
        }
        val time = (ldate / 1000 * 1000) % (60 * 60 * 1000)
        val minutes = time.toFloat() / 60000f
        return minutes
    }

    /**
     * Millis are kept here: 61,500 % 3,600,000 is 61,500, which % 60,000 is 1,500, so 1.5.
     */
    @JvmStatic
    fun getRealSecond(ldate: Long): Float {
        if (ldate == 0L) {
            return Float.NaN
        }
        val hours = ldate % (60 * 60 * 1000)
        val minutes = hours % 60000
        val seconds = minutes / 1000f
        return seconds
    }

    @JvmStatic
    fun getSecond(ldate: Long): Int {
        check(ldate != 0L) { "ldate is NaN" }
        val calendar = calendar
        calendar.setTimeInMillis(ldate)
        return calendar.getField(SECOND)
    }

    @JvmStatic
    fun getDayOfWeek(ldate: Long): Int {
        check(ldate != 0L) { "ldate is NaN" }
        val calendar = calendar
        calendar.setTimeInMillis(ldate)
        return calendar.getField(DAY_OF_WEEK)
    }

    @JvmStatic
    fun getYear(ldate: Long): Int {
        check(ldate != 0L) { "ldate is NaN" }
        val calendar = calendar
        calendar.setTimeInMillis(ldate)
        return calendar.getField(YEAR)
    }

    /**
     * True when the formatter gives any non-empty text.
     */
    @JvmStatic
    fun isFormattable(timeFormat: TimeFormatter, l: Long): Boolean {
        return !("" == timeFormat.format(l))
    }

    @JvmStatic
    fun isUndefined(l: Long): Boolean {
        return l == 0L
    }

    /**
     * Null or empty gives 0 instead of Calendar2's exception, but text that does not match still
     * throws; the result is midnight in the calendar's zone.
     */
    @JvmStatic
    fun parseDate(date: String?): Long {
        if (date == "" || date == null) {
            return 0
        }
        val calendar = calendar
        return Calendar2.parseDate(calendar, date).timeInMillis
    }

    @JvmStatic
    fun parseDateTime(dateTime: String?): Long {
        if (dateTime == "" || dateTime == null) {
            return 0
        }
        val calendar = calendar
        return Calendar2.parseDateTime(calendar, dateTime).timeInMillis
    }

    /**
     * timeChanged lets listeners read the time again; passing 0 goes back to the system clock.
     */
    @JvmStatic
    fun setFixedTime(v: Long) {
        fixedTime = v
        timeChanged.emit()
    }

    /**
     * The result is the epoch-day start plus hours, not date plus hours: a time of 15:00 on day 10
     * with 6.5 gives 06:30 on day 10.
     */
    @JvmStatic
    fun addHours(date: Long, hours: Float): Long {
        check(date != 0L) { "date is NaN" }
        return getDayStart(date) + (3600000L * hours).toLong()
    }

    /**
     * Adds the calendar zone's current offset through fromLocal.
     */
    @JvmStatic
    fun toLocalTime(time: Long): Long {
        return fromLocal(time, getOffsetHours())
    }

    /**
     * Subtracts the offset, so local 10:00 with 2.0 gives 08:00; NaN uses offsetMillis.
     */
    @JvmStatic
    fun toUtc(localTime: Long, offsetHoursValue: Float): Long {
        check(localTime != 0L) { "localTime is NaN" }

        val offset = if (offsetHoursValue.isNaN()) {
            offsetMillis.toLong()
        } else {
            (offsetHoursValue * 3600000L).toLong()
        }

        return localTime - offset
    }

    /**
     * Adds the offset: −5.0 subtracts 18,000,000 ms. An unset time stays 0.
     */
    @JvmStatic
    fun fromLocal(time: Long, offsetHoursValue: Float): Long {
        if (TimeUtils.isUndefined(time)) {
            return 0
        }

        if (offsetHoursValue.isNaN()) {
            return time + offsetMillis
        }

        val offsetMillis = (offsetHoursValue * 3600000L).toLong()
        val result = time + offsetMillis
        // A result inside the first epoch day is logged but still returned.
        if (result < 86400000L) {
            severe("time < day")
        }
        return result
    }

    @JvmStatic
    fun format(time: Long): String {
        return formatTimeOrUnknown(time)
    }

    @JvmStatic
    fun getSystemTime(): Long {
        return Clock.systemTime()
    }

    @JvmStatic
    fun getCurrentTime(): Long {
        if (fixedTime != 0L) {
            return fixedTime
        }
        // E.g. timezoneOffset 60 adds 3,600,000 ms.
        return getSystemTime() + 60_000L * timezoneOffset
    }

    /**
     * E.g. 7,200,000 ms gives 2.0 hours.
     */
    fun getOffsetHours(): Float {
        return offsetMillis / 1000f / 60f / 60f
    }

    /**
     * Current time shifted by the calendar zone's offset.
     */
    @JvmStatic
    fun getNow(): Long {
        return getTimeWithOffset(getOffsetHours())
    }

    @JvmStatic
    fun getTimeWithOffset(offset: Float): Long {
        return fromLocal(getCurrentTime(), offset)
    }

    /**
     * Whole days since the epoch, by truncating division; 0 stays 0.
     */
    @JvmStatic
    fun toDays(ldate: Long): Long {
        if (ldate == 0L) {
            return 0L
        }
        return ldate / 86400000L
    }

    /**
     * If either time is unset, two unset times give 0 and any other pair gives 1, whatever the
     * order.
     */
    @JvmStatic
    fun compareDates(fromDate: Long, toDate: Long, byYear: Boolean): Int {
        if (isUndefined(fromDate) || isUndefined(toDate)) {
            return if (fromDate == toDate) 0 else 1
        }

        // With byYear false only month and day are compared, so the same date in different years
        // gives 0.
        if (byYear) {
            val year = compareInts(getYear(fromDate), getYear(toDate))
            if (year != 0) {
                return year
            }
        }

        val month = compareInts(getMonth(fromDate), getMonth(toDate))
        if (month != 0) {
            return month
        }

        val day = compareInts(getDayOfMonth(fromDate), getDayOfMonth(toDate))
        if (day != 0) {
            return day
        }

        return 0
    }

    private fun compareInts(i1: Int, i2: Int): Int {
        if (i1 < i2) {
            return -1
        }
        if (i1 > i2) {
            return 1
        }
        return 0
    }

    @JvmStatic
    fun getDayStart(date: Long): Long {
        if (date != 0L) {
            return truncateToDay(date)
        }
        return date
    }

    /**
     * Month is 1 to 12. clear removes earlier state from the shared calendar; e.g. (2020, 1, 5)
     * gives midnight of 5 January 2020 in the calendar's zone.
     */
    @JvmStatic
    fun createTime(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0): Long {
        val calendar = calendar
        calendar.clear()
        calendar.setField(YEAR, year)
        calendar.setField(MONTH, month - 1)
        calendar.setField(DATE, day)
        calendar.setField(HOUR_OF_DAY, hour)
        calendar.setField(MINUTE, minute)
        calendar.setField(SECOND, second)
        calendar.setField(MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Rounds down to a multiple of 3,600,000 through toHours.
     */
    @JvmStatic
    fun truncateToHour(date: Long): Long {
        if (date == 0L) {
            return date
        }
        return toHours(date) * 3600000
    }

    @JvmStatic
    fun truncateToMinute(date: Long): Long {
        if (date == 0L) {
            return date
        }
        return toMinutes(date) * 60000
    }

    /**
     * "?" stands for an unset time.
     */
    @JvmStatic
    fun formatTimeOrUnknown(ldate: Long): String {
        return formatDateTime(ldate) ?: "?"
    }

    @JvmStatic
    fun formatDate(ldate: Long): String? {
        if (ldate == 0L) {
            return null
        }
        val calendar = calendar
        calendar.setTimeInMillis(ldate)
        return Calendar2.formatDate(calendar)
    }

    @JvmStatic
    fun formatDateTime(ldate: Long): String? {
        if (ldate == 0L) {
            return null
        }
        val calendar = calendar
        calendar.setTimeInMillis(ldate)
        return Calendar2.formatDateTime(calendar)
    }

    /**
     * Hour, minute and second come from three separate calendar reads of the same ldate.
     */
    @JvmStatic
    fun formatTimeWithSeconds(ldate: Long): String? {
        if (ldate == 0L) {
            return null
        }
        return "${padTwoDigits(getHour(ldate))}:${padTwoDigits(getMinute(ldate))}:${padTwoDigits(getSecond(ldate))}"
    }

    @JvmStatic
    fun formatTimeHm(ldate: Long): String? {
        if (ldate == 0L) {
            return null
        }
        return "${padTwoDigits(getHour(ldate))}:${padTwoDigits(getMinute(ldate))}"
    }

    @JvmStatic
    fun getDayOfMonth(l: Long): Int {
        check(l != 0L) { "ldate is NaN" }
        val calendar = calendar
        calendar.setTimeInMillis(l)
        return calendar.getField(DATE)
    }

    /**
     * E.g. 1.5 days in ms becomes 86,400,000. An input inside the first epoch day truncates to 0,
     * which is logged and then returned.
     */
    @JvmStatic
    fun truncateToDay(l: Long): Long {
        if (l == 0L) {
            return l
        }
        val day = l / 86400000L
        val result = day * 86400000L

        if (result == 0L) {
            severe("l is 0")
        }
        return result
    }

    /**
     * month is a zero-based index into the name tables. In Russian, date is put into a locale
     * format, and in other languages a short month name is placed before it.
     */
    fun formatMonthDate(month: Int, date: String): String {
        if (LocaleManager.isRussian()) {
            return LocaleManager.formatString(DateNames.getRussianMonthFormats()[month], date)
        }

        return "${DateNames.getShortMonthNames()[month]} $date"
    }

    fun formatMonthAndDay(ldate: Long): String {
        val month = getMonth(ldate)
        val dayNumber = getDayOfMonth(ldate)
        return formatMonthDate(month, dayNumber.toString())
    }

    /**
     * Same day count as toDays.
     */
    @JvmStatic
    fun toDayNumber(l: Long): Long {
        if (l == 0L) {
            return 0L
        }
        return floor((l / 86400000L).toDouble()).toLong()
    }

    /**
     * This is start minus end, so day 12 against day 10 gives 2.
     */
    @JvmStatic
    fun daysBetween(start: Long, end: Long): Long {
        return toDayNumber(start) - toDayNumber(end)
    }

    @JvmField
    var timeChanged = ActionSignal()

    /**
     * This may return the thread host's shared handler calendar, so callers set its time right
     * before each read instead of relying on its earlier state.
     */
    private val calendar: NativeCalendarWrapper
        get() {
            val host = Clock.currentThreadHost()
            if (host != null) {
                val calendar = host.handler
                if (calendar != null) {
                    return calendar
                }
            }
            return Clock.calendar()
        }

    @JvmStatic
    fun getHour(ldate: Long): Int {
        check(ldate != 0L) { "ldate is NaN" }
        val calendar = calendar
        calendar.setTimeInMillis(ldate)
        return calendar.getField(HOUR_OF_DAY)
    }

    // the names Moment uses for the calls above

    @JvmStatic
    fun nowGmt(): Long = getCurrentTime()

    @JvmStatic
    fun gmtToLocal(gmt: Long, offsetHours: Float): Long = fromLocal(gmt, offsetHours)

    @JvmStatic
    fun startOfDay(date: Long): Long = getDayStart(date)

    @JvmStatic
    fun zoneOffset(offsetHours: Float): Long = (offsetHours * 3600000L).toLong()

    /**
     * Compares the days of two times: 0 on the same day, above 0 when t1 is on a later day.
     */
    @JvmStatic
    fun compareTime(t1: Long, t2: Long): Long = getDayStart(t1) - getDayStart(t2)

    // The same readings under the names other callers use.

    @JvmStatic
    fun now(): Long = getCurrentTime()

    @JvmStatic
    fun parseTimestamp(dateTime: String?): Long = parseDateTime(dateTime)

    /** "?" is what formatGmt writes for an unset time (formatTimeOrUnknown): it reads back as unset. */
    @JvmStatic
    fun parseGmt(dateTime: String?): Long = if (dateTime == "?") 0L else parseDateTime(dateTime)

    @JvmStatic
    fun formatGmt(ldate: Long): String = formatTimeOrUnknown(ldate)

    /** Null for an unset time, so the JSON writers (putString) leave the key out; parseTimestamp reads it back. */
    @JvmStatic
    fun formatTimestamp(ldate: Long): String? = formatDateTime(ldate)

    @JvmStatic
    fun isUnset(l: Long): Boolean = isUndefined(l)

    @JvmStatic
    fun monthOf(ldate: Long): Int = getMonth(ldate)

    @JvmStatic
    fun yearOf(ldate: Long): Int = getYear(ldate)

    @JvmStatic
    fun toGmt(localTime: Long, offsetHours: Float): Long = toUtc(localTime, offsetHours)

    @JvmStatic
    fun toLocal(time: Long, offsetHours: Float): Long = fromLocal(time, offsetHours)

    @JvmStatic
    fun applyOffset(time: Long, offsetHours: Float): Long = fromLocal(time, offsetHours)

    @JvmStatic
    fun setTimeOfDay(date: Long, hours: Float): Long = addHours(date, hours)

    /**
     * The given hour of date's day, counted from the day start (see addHours).
     */
    @JvmStatic
    fun atHour(date: Long, hours: Float): Long = addHours(date, hours)

    /**
     * Whether time falls on the same day as now.
     */
    @JvmStatic
    fun isSameDay(time: Long): Boolean = toDayNumber(time) == toDayNumber(now())

    // the names the weather, location and licence model use for the calls above

    /** Local time now, the day a key is taken of. */
    @JvmStatic
    fun todayKey(): Long = getNow()

    @JvmStatic
    val timeZoneOffset: Float
        get() = getOffsetHours()

    @JvmStatic
    fun toDayIndex(l: Long): Long = toDayNumber(l)

    /**
     * getNow shifts to the local zone, then addHours counts hours from that epoch day's start.
     */
    @JvmStatic
    fun hoursToTime(hours: Float): Long = addHours(getNow(), hours)

    @JvmStatic
    fun withOffset(time: Long, offsetHours: Float): Long = fromLocal(time, offsetHours)

    @JvmStatic
    fun withHour(date: Long, hours: Float): Long = addHours(date, hours)

    /** 0 for Sunday to 6 for Saturday. */
    @JvmStatic
    fun getWeekday(ldate: Long): Int = getDayOfWeek(ldate) - 1

    @JvmStatic
    fun formatDayOfMonth(ldate: Long): String = getDayOfMonth(ldate).toString()
}
