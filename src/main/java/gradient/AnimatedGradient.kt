/*
 * Interpolates gradient keyframes whose values are lists of GradientControlPoint. Every returned
 * list is the same shared result list filled with five pooled points, so each call overwrites the
 * previous result and each list must have at most five points. getPoints clears dirty and calls
 * valueAt. If interpolate ran, its blended list is returned; otherwise the keyframe's points are
 * copied into the pool, so callers never receive the keyframe's own objects.
 */
package gradient

import interpolation.DataPoint
import interpolation.Interpolator
import color.ColorUtils

abstract class AnimatedGradient(input: Array<DataPoint>): Interpolator(input) {
    private var dirty = false

    private val pointPool = ArrayList<GradientControlPoint>(5)
    private val result: ArrayList<GradientControlPoint> = ArrayList()

    init {
        for (i in 0..4) pointPool.add(GradientControlPoint(0, 0f))
    }

    private fun isSamePoint(a: GradientControlPoint, b: GradientControlPoint): Boolean {
        return a.color == b.color && a.alpha == b.alpha
    }

    override fun interpolate(f: Float, y1: Any, y2: Any): Any {
        dirty = true
        val cp1 = y1 as ArrayList<GradientControlPoint>
        val cp2 = y2 as ArrayList<GradientControlPoint>
        var result = result
        result.clear()
        var i1 = 0
        var i2 = 0
        var i3 = 0
        // The loop stops at the shorter list. Example: cp1 = [A, A, B] and cp2 = [C, D] pair A
        // with C, skip the repeated A, then pair B with D, giving two points.
        while (i1 < cp1.size  && i2 < cp2.size) {
            val p1 = cp1[i1]
            // when the first set is longer, repeated points are skipped
            if (i1 > 0 && cp1.size > cp2.size) {
                val prev = cp1[i1 - 1]
                if (isSamePoint(p1, prev)) {
                    i1++
                    continue
                }
            }
            val p2 = cp2[i2]
            i1++
            i2++
            val p = pointPool[i3]
            p.color = ColorUtils.interpolate(p1.color, p2.color, f)
            // Example: ratio 0 to 100 at f = 0.25 gives 25.
            p.ratio = p1.ratio + (p2.ratio - p1.ratio) * f
            p.alpha = p1.alpha + (p2.alpha - p1.alpha) * f
            result.add(p)
            i3++
        }
        return result
    }

    fun getPoints(time: Float): Any {
        dirty = false
        val y = super.valueAt(time) ?: throw IllegalStateException("Required value was null.")
        // dirty is true only if interpolate ran inside valueAt.
        if (dirty) {
            return y
        }
        val cpa: ArrayList<GradientControlPoint> = y as ArrayList<GradientControlPoint>
        val result = result
        result.clear()
        for (i in 0 until cpa.size) {
            val point = cpa[i]
            val pp = pointPool[i]
            pp.color = point.color
            pp.ratio = point.ratio
            pp.alpha = point.alpha
            result.add(pp)
        }
        return result
    }
}
