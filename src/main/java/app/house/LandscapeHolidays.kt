package app.house

import landscape4.LandscapeContext
import java.util.Calendar
import java.util.TimeZone

/**
 * The holidays the scenes decorate for, by number, on the landscape's own local date:
 * [HALLOWEEN] (1) the last week of October up to the 31st, when the pumpkins are out, and
 * [VALENTINE] (2) the 14th of February, when the hearts are shown. The date ranges are plain data
 * chosen after the holidays' names.
 */
class LandscapeHolidays(private val context: LandscapeContext) {
    fun isActive(holiday: Int): Boolean {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = context.moment.localTime
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return when (holiday) {
            HALLOWEEN -> month == Calendar.OCTOBER && day >= 24
            VALENTINE -> month == Calendar.FEBRUARY && day == 14
            else -> false
        }
    }

    companion object {
        const val HALLOWEEN = 1
        const val VALENTINE = 2
    }
}
