/*
 * Pairs a season id with a timestamp; toString renders it as two-digit month and day joined by a
 * dot, then a colon and the id, or the id alone when the timestamp is 0.
 */
package app.seasons

import app.time.TimeFormat
import app.time.TimeUtils

/**
 * Season track item
 */
class SeasonItem(val timestamp:Long, val seasonId: String) {

    constructor(item:SeasonItem) : this(item.timestamp, item.seasonId)

    private fun formatDayMonth(time:Long): String {
        return TimeFormat.padTwoDigits(TimeUtils.getMonth(time) + 1) + "." + TimeFormat.padTwoDigits(TimeUtils.getDayOfMonth(time))
    }

    override fun toString(): String {
        return (if (timestamp != 0L) formatDayMonth(timestamp) + ":" else "") + seasonId
    }
}
