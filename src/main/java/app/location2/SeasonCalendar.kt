/*
 * Gives a timestamp for a yearly date that differs per year and per side, east or west, taken from
 * a fixed table indexed from 2018. Years outside the table fall back to April 16. The result is
 * midnight of that date in the calendar that Calendar2.create returns.
 */
package app.location2

import app.time.Calendar2
import app.time.TimeUtils
import java.util.Calendar

object SeasonCalendar {
    /**
     * Each entry is indexed by year - 2018, so the table covers 2018 through 2038. Each entry
     * holds a west and an east date, with months counted from 1.
     */
    private val seasonRanges = arrayOf(
        SeasonRange(MonthDay(4, 1), MonthDay(4, 8)), // 2018
        SeasonRange(MonthDay(4, 21), MonthDay(4, 28)), // 2019
        SeasonRange(MonthDay(4, 12), MonthDay(4, 19)), // 2020
        SeasonRange(MonthDay(4, 4), MonthDay(5, 2)), // 2021
        SeasonRange(MonthDay(4, 17), MonthDay(4, 24)), // 2022
        SeasonRange(MonthDay(4, 9), MonthDay(4, 16)), // 2023
        SeasonRange(MonthDay(3, 31), MonthDay(5, 5)), // 2024
        SeasonRange(MonthDay(4, 20), MonthDay(4, 20)), // 2025
        SeasonRange(MonthDay(4, 5), MonthDay(4, 12)), // 2026
        SeasonRange(MonthDay(3, 28), MonthDay(5, 2)), // 2027
        SeasonRange(MonthDay(4, 16), MonthDay(4, 16)), // 2028
        SeasonRange(MonthDay(4, 1), MonthDay(4, 8)), // 2029
        SeasonRange(MonthDay(4, 21), MonthDay(4, 28)), // 2030
        SeasonRange(MonthDay(4, 13), MonthDay(4, 13)), // 2031
        SeasonRange(MonthDay(3, 28), MonthDay(5, 2)), // 2032
        SeasonRange(MonthDay(4, 17), MonthDay(4, 24)), // 2033
        SeasonRange(MonthDay(4, 9), MonthDay(4, 9)), // 2034
        SeasonRange(MonthDay(3, 25), MonthDay(4, 29)), // 2035
        SeasonRange(MonthDay(4, 13), MonthDay(4, 20)), // 2036
        SeasonRange(MonthDay(4, 5), MonthDay(4, 5)), // 2037
        SeasonRange(MonthDay(4, 25), MonthDay(4, 25)), // 2038
    )

    /**
     * Example: year 2020 gives index 2, and isWest = true picks April 12, so MONTH becomes 3 and
     * DATE 12. Years 2017 or 2039 give null from getOrNull, which takes the fallback branch.
     */
    fun seasonTimestamp(year: Int, isWest: Boolean): Long {
        val cal = Calendar2.create()
        cal.clear()
        cal.setField(Calendar.YEAR, year)
        val cal1 = Calendar2.create()
        cal1.clear()
        cal1.setTimeInMillis(TimeUtils.now())
        val seasonRange = seasonRanges.getOrNull(year - 2018)
        if (seasonRange != null) {
            val monthDay = if (isWest) seasonRange.west else seasonRange.east
            // Calendar months count from 0, so the table's April (4) becomes 3, which is
            // Calendar.APRIL.
            cal.setField(Calendar.MONTH, monthDay.month - 1)
            cal.setField(Calendar.DATE, monthDay.day)
        } else {
            cal.setField(Calendar.MONTH, Calendar.APRIL)
            cal.setField(Calendar.DATE, 16)
        }
        // The year, month and day are set on a cleared cal, so the time is midnight in the zone
        // Calendar2.create gives; cal1 is set up but not used in the result.
        return cal.timeInMillis
    }

    /**
     * month counts from 1 (January = 1), and day is the day of the month.
     */
    private class MonthDay(val month: Int, val day: Int)

    private class SeasonRange(val west: MonthDay, val east: MonthDay)
}
