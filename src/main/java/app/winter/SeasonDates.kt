package app.winter

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Month and day bounds of the New Year decorations; only month and day count (compare with
 * TimeUtils.compareDates(..., byYear = false)). Garlands show from [start] to [end], or to
 * [lateEnd] where the New Year is kept late; the snowman stays until [resetEnd].
 */
object SeasonDates {
    fun start(): Long = monthDay(Calendar.DECEMBER, 1)

    fun end(): Long = monthDay(Calendar.JANUARY, 14)

    fun lateEnd(): Long = monthDay(Calendar.JANUARY, 31)

    fun resetEnd(): Long = monthDay(Calendar.FEBRUARY, 28)

    // Noon, so a time zone shift of up to 12 hours keeps the day.
    private fun monthDay(month: Int, day: Int): Long =
        GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(2000, month, day, 12, 0)
        }.timeInMillis
}
