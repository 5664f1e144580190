package geom

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The span from a start point to an end point (x, y each), as the planes' flight paths use it:
 * Rect(x0, y0, x1, y1).
 */
class Rect(x0: Float, y0: Float, x1: Float, y1: Float) {

    class End(x: Float, y: Float) {
        val coords = floatArrayOf(x, y)
    }

    val start = End(x0, y0)
    val end = End(x1, y1)

    fun setStart(x: Float, y: Float) {
        start.coords[0] = x
        start.coords[1] = y
    }

    fun setEnd(x: Float, y: Float) {
        end.coords[0] = x
        end.coords[1] = y
    }

    fun dx(): Float = end.coords[0] - start.coords[0]

    fun dy(): Float = end.coords[1] - start.coords[1]

    fun length(): Float = hypot(dx(), dy())

    /** The direction from start to end in degrees, -180..180. */
    fun angle(): Float = Math.toDegrees(atan2(dy(), dx()).toDouble()).toFloat()
}
