package village

import app.util.DelayRange
import kotlin.math.max
import kotlin.math.min

/**
 * Caps a level's walk range to at most [limit] on either side of 0, keeping the part of the range
 * that already lies within it.
 */
fun DelayRange.setLimit(limit: Float) {
    start = max(start, -limit)
    end = min(end, limit)
}
