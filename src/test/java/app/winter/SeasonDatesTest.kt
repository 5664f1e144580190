/*
 * Checks the fixed month-days of the winter decoration season, the order of its later end points,
 * and that the start reads as the same day whatever the zone.
 */
package app.winter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

class SeasonDatesTest {
    /**
     * Returns the zero-based Calendar month and the day of the month of a millisecond instant,
     * read in the named zone.
     */
    private fun monthDay(time: Long, zone: String): Pair<Int, Int> {
        val c = GregorianCalendar(TimeZone.getTimeZone(zone))
        c.timeInMillis = time
        return c.get(Calendar.MONTH) to c.get(Calendar.DAY_OF_MONTH)
    }

    @Test
    fun decorationsStartInDecemberAndEndInJanuary() {
        assertEquals(Calendar.DECEMBER to 1, monthDay(SeasonDates.start(), "UTC"))
        assertEquals(Calendar.JANUARY to 14, monthDay(SeasonDates.end(), "UTC"))
    }

    @Test
    fun lateEndAndSnowmanEndComeAfterTheEnd() {
        assertTrue(SeasonDates.lateEnd() > SeasonDates.end())
        assertTrue(SeasonDates.resetEnd() > SeasonDates.lateEnd())
    }

    @Test
    fun datesKeepTheirDayInEveryTimeZone() {
        // For the start to read as the same day at GMT-11, UTC and GMT+11, it must lie within two
        // hours of noon UTC. A start at midnight UTC, for example, would show as the previous day
        // at GMT-11.
        for (zone in listOf("GMT-11:00", "UTC", "GMT+11:00")) {
            assertEquals(Calendar.DECEMBER to 1, monthDay(SeasonDates.start(), zone))
        }
    }
}
