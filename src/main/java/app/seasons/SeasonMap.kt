package app.seasons

import i5.ValueCache
import app.analytics.Logger
import rs.core.severe
import app.time.Calendar2
import app.time.TimeFormat
import app.time.TimeUtils

/**
 * Season timeline parser
 */
class SeasonMap(private val climate: String?) {
    val seasons = mutableListOf<SeasonItem>()
    private var label: String? = null
    private var valueCache: ValueCache? = null

    init {
        if (climate != null) parseSeasons(climate)
    }

    /**
     * Returns the index of the last season starting on or before the day of time; a day before the
     * first start wraps to the last index.
     */
    private fun findSeasonIndex(time: Long): Float {
        if (seasons.isEmpty()) {
            severe("SeasonMap.findSeasonIndex(), " + "season sequence is empty")
            return Float.NaN
        }
        val n = seasons.size
        for (i in 0 until n) {
            val item = seasons[i]
            val comp = TimeUtils.compareDates(time, item.timestamp, false);
            // Adding size before the modulo keeps i = 0 from giving -1, so it wraps to size - 1.
            if (comp < 0) return ((i - 1 + seasons.size) % seasons.size).toFloat()
        }
        return (seasons.size - 1).toFloat()
    }

    /**
     * Creates a new map parsed from the same definition.
     */
    fun copy(): SeasonMap {
        return SeasonMap(climate)
    }

    /**
     * Pick neighbor of a given season based on specified time.
     * For a sequence of one item the season at the given index is returned,
     * for a sequence of two items the previous season is returned.
     * For longer sequences the neighbor is picked by the rules described below:
     * the previous season is picked only if its day delta is smaller than the next one's.
     *
     * Count neighbor picking rules
     * Example sequence: fall, winter, spring.
     * Suppose the given: time is winter 2013.1.15, index=1.
     * Previous comes fall 2012.10.15, next is spring 2013.3.15.
     * Previous delta 92 days.
     * Next delta: 59 days.
     * Expected neighbor is spring ( next).
     * @param index index of the given season.
     * @param time arbitrary time in milliseconds when the neighbor picking happens.
     * Not necessarily belongs to the given season.
     * @return neighbor season item or null if the sequence is empty.
     */
    fun pickNeighborSeason(index: Int, time: Long): SeasonItem? {
        if (seasons.isEmpty()) {
            severe("season sequence is empty")
            return null
        }
        // With one item, any index other than 0 throws IndexOutOfBoundsException.
        if (seasons.size == 1) return SeasonItem(seasons[index])
        val prev = SeasonItem(seasons[(index - 1 + seasons.size) % seasons.size])
        if (seasons.size == 2) return prev
        val next = SeasonItem(seasons[(index + 1) % seasons.size])
        val cal = Calendar2.create()
        cal.setTimeInMillis(prev.timestamp)
        // Calendar field 2 is MONTH, 5 is DAY_OF_MONTH and 1 is YEAR.
        val monthOfPrev = cal.getField(2)
        cal.setTimeInMillis(next.timestamp)
        val dateOfNext = cal.getField(5)
        val monthOfNext = cal.getField(2)
        cal.setTimeInMillis(time)
        // Moves time to the previous season's month in the same year; if that lies ahead, the year
        // is stepped back one.
        cal.setField(2, monthOfPrev)
        var prevDelta = TimeUtils.daysBetween(time, cal.timeInMillis);
        if (prevDelta < 0L) {
            cal.setField(1, cal.getField(1) - 1)
            prevDelta = TimeUtils.daysBetween(time, cal.timeInMillis);
        }
        // The delta is only logged when out of range; the comparison below still uses it.
        if (prevDelta < 0 || prevDelta > 366)
            Logger.logException(IllegalStateException(
                    "unexpected prevDelta value" +
                            ", prevDelta=${prevDelta}"))
        // Moves time to the next season's month and day; if that lies behind, the year is stepped
        // forward one.
        cal.setField(2, monthOfNext)
        cal.setField(5, dateOfNext)
        var nextDelta = TimeUtils.daysBetween(cal.timeInMillis, time);
        if (nextDelta < 0L) {
            cal.setField(1, cal.getField(1) + 1)
            nextDelta = TimeUtils.daysBetween(cal.timeInMillis, time);
        }
        if (nextDelta < 0 || nextDelta > 366)
            severe("unexpected nextDelta value" + ", nextDelta=${nextDelta}")
        // A tie picks next.
        if (prevDelta >= nextDelta) return next
        else return prev
    }

    /**
     * Find the index of the season corresponding to a given time.
     * @param time time in milliseconds.
     * @return Season index in a range from 0 to size of seasons minus 1. If sequence
     * is empty the index is Float.NaN converted to Int.
     */
    fun getSeasonIndex(time: Long): Int {
        // Holds about two day keys, so repeated lookups on the same day skip the linear scan.
        if (valueCache == null) valueCache = ValueCache(2)
        val key = checkNotNull(TimeUtils.formatDate(time))
        // NaN marks a cache miss, so a NaN result from an empty sequence is recomputed on every
        // call.
        var index = valueCache!!.get(key) as? Float ?: Float.NaN
        if (index.isNaN()) {
            index = findSeasonIndex(time)
            if (valueCache!!.size() > 2) {
                valueCache!!.evict()
            }
            valueCache!!.put(key, index)
        }
        // NaN converts to 0.
        return index.toInt()
    }

    /**
     * Parse seasons definition
     */
    fun parseSeasons(data: String) {
        // The definition has the form "MM.DD:seasonId/..."; one token with no colon is a bare
        // season id with timestamp 0.
        seasons.clear()
        var lastTime: Long = 0
        var index = 0
        val tokens = data.split(Regex("/"))
        for (i in tokens.indices) {
            var titem = tokens[i]
            // Choose season begin date
            var beg = titem.indexOf(":")
            if (beg == -1) {
                // With several tokens, a token without a colon is skipped.
                if (tokens.size != 1) {
                    severe("format error, column is missing" + ", titem  " + titem)
                    continue
                }
                beg = 0
            }
            val tdate = if (beg != 0) titem.substring(0, beg) else null
            titem = if (beg != 0) titem.substring(beg + 1) else titem
            val seasonId = titem
            if (!SeasonIdChecker.isValidSeasonId(seasonId)) {
                severe("seasonId is invalid, value: " + seasonId)
                continue
            }
            var timestamp: Long = 0
            if (tdate != null) {
                var dot = tdate.indexOf(".")
                if (dot == -1) {
                    severe("format error, dot is missing" + ", tdate  " + tdate)
                    continue
                }
                var month = 0;
                var day = 0;
                try {
                    month = tdate.substring(0, dot).toInt()
                    dot++
                    day = tdate.substring(dot).toInt()
                } catch (e: NumberFormatException) {
                    severe("date format error, tdate  " + tdate)
                    continue
                }
                // Maps month and day onto a fixed 2013 base, so only day and month matter; e.g.
                // 3.1 adds 59 days when the 2013 offset of month 3 is 59.
                timestamp = 1357005600891L + 86400000L * (TimeFormat.getMonthDayOffset(month, 2013) + (day - 1))
                val item = SeasonItem(timestamp, seasonId)
                // If this date does not fall before the previous one, index steps back and the
                // item goes before the previous item.
                if (lastTime != 0L && TimeUtils.daysBetween(lastTime, timestamp) >= 0) {
                    index--
                }
                seasons.add(index++, item)
                lastTime = timestamp
            } else {
                val item = SeasonItem(timestamp, seasonId)
                seasons.add(item)
            }
        }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        if (label != null) {
            builder.append(label).append(", ")
        }
        for (season in seasons) {
            // Uses "/" as the separator so the result reads like the parsed format.
            if (builder.length > 0) builder.append("/")
            builder.append(season.toString())
        }
        return builder.toString()
    }

    /**
     * The ids listed here are the only ones parseSeasons accepts.
     */
    companion object SeasonIdChecker {
        @JvmField
        val seasonIds = ArrayList<String>()
        @JvmField
        val seasonNames = HashMap<String, String>()
        init {
            seasonIds.add("winter")
            seasonIds.add("spring")
            seasonIds.add("summer")
            seasonIds.add("autumn")
            seasonIds.add("naked")
            seasonNames["winter"] = "Winter"
            seasonNames["spring"] = "Spring"
            seasonNames["summer"] = "Summer"
            seasonNames["autumn"] = "Autumn"
            seasonNames["naked"] = "Naked"
        }
        fun isValidSeasonId(seasonId: String): Boolean {
            return seasonIds.contains(seasonId)
        }
    }
}
