package app.time

import java.util.Calendar
import java.util.TimeZone

/**
 * Calendars for the model's local times: a local time counts the milliseconds of the location's
 * wall clock as if it were UTC, so its fields are read in UTC.
 */
object CalendarFactory {
    @JvmStatic
    fun create(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
}
