package app.geom

import graphics.math.Vec2
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * A straight path from start (x0, y0) to end (x1, y1).
 */
class Bounds(x0: Float, y0: Float, x1: Float, y1: Float) {
    val start = Vec2(x0, y0)
    val end = Vec2(x1, y1)

    fun dx(): Float = end.x - start.x

    fun dy(): Float = end.y - start.y

    fun length(): Float = sqrt(dx() * dx() + dy() * dy())

    /**
     * Direction from start to end in degrees, 0 along +x, 90 along +y.
     */
    fun angle(): Float = Math.toDegrees(atan2(dy(), dx()).toDouble()).toFloat()
}
