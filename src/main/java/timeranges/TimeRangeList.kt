/*
 * Keeps time ranges in insertion order and converts a position into a time using the first range
 * that contains it.
 */
package timeranges

class TimeRangeList() {
    private val ranges = ArrayList<TimeRange>()


    fun addRange(range: TimeRange) {
        ranges.add(range)
    }

    /**
     * Returns -1 when no range contains x. Since bounds are inclusive and the first match wins, a
     * position shared by two ranges resolves through the one added earlier.
     */
    fun timeAt(x: Float): Long {
        val range = TimeRangeList.findRange(x, ranges) ?: return -1

        return range.timeAt(x)
    }


    companion object TimeRangeListCompanion {
        fun findRange(x: Float, timeRanges: List<TimeRange>): TimeRange? {
            for (range in timeRanges) {
                if (TimeRange.contains(x, range.start, range.end)) {
                    return range
                }
            }
            return null
        }
    }
}
