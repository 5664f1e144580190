/*
 * Checks TimeFormat's string building: Japanese day and month dates put the weekday mark after the
 * date, fractional hours become h:mm clock times with a sign, and GMT offsets become GMT±hhmm.
 */
package app.time

import org.junit.Assert.assertEquals
import org.junit.Test

class TimeFormatTest {

    @Test
    fun japaneseDatePutsTheDayMarkAfterTheDate() {
        assertEquals("5日 月", TimeFormat.formatDayDate("月", "5", "ja"))
        assertEquals("Mon 5", TimeFormat.formatDayDate("Mon", "5", "en"))
    }

    @Test
    fun japaneseMonthDateKeepsTheOrder() {
        assertEquals("12月5日 月", TimeFormat.formatDayMonthDate("月", "12月", "5", "ja"))
    }

    @Test
    fun clockTimeOfFractionalHours() {
        assertEquals("1:30", TimeFormat.formatClock(1.5f))
        assertEquals("-1:30", TimeFormat.formatClock(-1.5f))
        assertEquals("13:05", TimeFormat.formatClock(13f + 5f / 60f + 0.0001f))
    }

    @Test
    fun negativeFractionalGmtOffset() {
        // -3.5 hours is 3 hours 30 minutes behind GMT, giving -0330.
        assertEquals("GMT-0330", TimeFormat.formatGmtOffset(-3.5f))
    }
}
