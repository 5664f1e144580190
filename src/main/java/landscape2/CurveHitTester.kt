/*
 * Decides whether a point lies above a polyline by interpolating the line's height at the point's
 * x.
 */
package landscape2

import graphics.math.Vec2

class CurveHitTester(private val points: Array<Vec2>) {
    /**
     * Returns true if point is above the curve
     */
    fun isAboveCurve(point: Vec2): Boolean {
        val count = points.size
        var left: Vec2? = null
        for (i in 0..<count) {
            val right = points[i]
            if (left != null && point.values[0] >= left.values[0] && point.values[0] <= right.values[0]) {
                // E.g. left (0,0), right (10,10), point (5,7): y = 5, 7 > 5, true; if no segment
                // spans the point's x, the result is false.
                val y = left.values[1] + (point.values[0] - left.values[0]) * (right.values[1] - left.values[1]) / (right.values[0] - left.values[0])
                if (point.values[1] > y) return true
            }
            left = right
        }
        return false
    }
}
