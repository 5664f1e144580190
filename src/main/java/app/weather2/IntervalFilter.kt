/*
 * Keeps, in order, each period overlapping start..end; a period that only touches an endpoint is
 * dropped.
 */
package app.weather2

fun filterWithin(intervals: List<WeatherPeriod>, start: Long, end: Long): List<WeatherPeriod> {
    val out = ArrayList<WeatherPeriod>()
    for (period in intervals) {
        val overlaps = period.end > start && period.start < end
        if (overlaps) out.add(period)
    }
    return out
}
