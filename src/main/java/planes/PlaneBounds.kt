/*
 * Picks a random straight flight segment across the box and returns its start and end points, with
 * y measured relative to the box's top.
 */
package planes

import app.util.DelayRange
import geom.Rect
import random.RandomSource
import app.layers.RandomUtils
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.tan

class PlaneBounds(private val box: PlaneBox) {
    private var angle: Any = 5

    fun setAngle(value: Any) {
        angle = value
    }

    fun computeBounds(): Rect {
        var width = box.width
        var height = box.height
        var angle0 = when (angle) {
            is DelayRange -> {
                val r = angle as DelayRange
                RandomUtils.randomFloat(r.start, r.end)
            }

            else -> {
                angle as Float
            }
        }
        var x0: Float
        var y0: Float
        val r = RandomSource
        // 30% of flights start on the top edge. Starting in the right half mirrors the angle (a
        // becomes 180 − a), and the flight heads toward x 0.
        if (r.nextFloat() < 0.3f) {
            x0 = r.nextFloat() * width
            if (!(x0 < width / 2)) {
                width = 0f
                val delta = 90 - angle0
                angle0 += 2 * delta
            }
            y0 = 0f
        } else {
            val x1: Float
            // Otherwise the flight crosses from left to right, or, with a mirrored angle, from
            // right to left.
            if (r.nextFloat() < 0.5f) {
                x1 = width
                x0 = 0f
            } else {
                angle0 += 2 * (90 - angle0)
                x0 = width
                x1 = 0f
            }
            // the vertical start range keeps a 5 degree slope inside the box
            if (r.nextFloat() < 0.5f) {
                val maxOffsetY = height - (width * tan(5f * PI / 180f)).toFloat()
                y0 = RandomUtils.randomFloat(0f, max(0f, maxOffsetY))
            } else {
                // The other half start anywhere down to the box's height, with the angle negated
                // so the line slopes the other way.
                angle0 = -angle0
                val maxOffsetX = (width / 2f * tan(5f * PI / 180f)).toFloat()
                y0 = RandomUtils.randomFloat(maxOffsetX, max(maxOffsetX, height))
            }
            width = x1
        }
        // Clips the line at the box's bottom. For example, width 400, height 100, x0 0, y0 20 and
        // angle 5° give k≈0.0875 and dx 35 < 80, so the segment ends at x 400, y 55. A larger drop
        // ends at x0 + (height − y0)/k instead.
        val k = tan(angle0 * PI / 180).toFloat()
        if (k != 0f) {
            val y = height - y0
            val dx = (width - x0) * k
            if (dx < y) {
                height = dx + y0
            } else {
                width = x0 + y * (1 / k)
            }
        } else {
            height = (width - x0) * k + y0
        }
        val startY = y0 - box.y
        val endY = height - box.y
        return Rect(x0, startY, width, endY)
    }
}
