/*
 * Orders RadarTimestamps ascending by epochMillis, so a sort puts the earliest first.
 */
package radar.tile

/**
 * Comparator by timestamp
 */
class TimeComparator : Comparator<RadarTimestamp> {
    override fun compare(o1: RadarTimestamp, o2: RadarTimestamp): Int = compareValues(o1.epochMillis, o2.epochMillis)
}
