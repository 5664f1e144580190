/*
 * Scalar and 2D helpers for curves and easing: B-spline evaluation, projection onto a segment,
 * area under a segment, angle and inverse interpolation, smoothstep, Bezier easing, power-of-two
 * rounding, a non-negative modulo and parabola arc length. The functions keep no state. Several
 * aliases route into inverseLerpClamped, so they all clamp the same way. The Vec2 arithmetic used
 * here builds new vectors, so no argument is mutated.
 */
package graphics.math

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object CurveMath {

    /**
     * Evaluated in Horner form ((a·t + b)·t + c)·t + d, with a = (v3−v0)/6 + (v1−v2)/2, b =
     * (v0+v2)/2 − v1, c = (v2−v0)/2 and d = (v0 + 4·v1 + v2)/6; at t = 0 the result is d, a
     * weighted average that leans toward v1.
     */
    fun splinePoint(v0: Vec2, v1: Vec2, v2: Vec2, v3: Vec2, t: Float): Vec2 {
        // uniform cubic B-spline
        return v3.subtract(v0).divide(6f).add(v1.subtract(v2).multiplyScalar(0.5f)).multiplyScalar(t)
            .add(
                v0.add(v2).multiplyScalar(0.5f).subtract(v1)
            ).multiplyScalar(t).add(v2.subtract(v0).multiplyScalar(0.5f)).multiplyScalar(t).add(
                v0.add(v1.multiplyScalar(4f)).add(v2).divide(6f)
            )
    }

    /**
     * Finds the parameter t = dot / |e−s|² of the closest point on the infinite line, then clamps
     * it to 0..1 so the result stays between s and e. For example, s=(0,0), e=(2,0) and p=(3,1)
     * give t = 1.5, which is clamped to 1 and returns e. The method expects s and e to differ,
     * because bottom is their squared distance.
     */
    fun projectOntoSegment(p: Vec2, s: Vec2, e: Vec2): Vec2 {
        val segment = e.subtract(s)
        val sourceVector = p.subtract(s)
        val dot = sourceVector.getX() * segment.getX() + sourceVector.getY() * segment.getY()
        val bottom =
            segment.getX() * segment.getX() + segment.getY() * segment.getY()
        val t = min(max(dot / bottom, 0f), 1f)
        val resultPoint = s.add(segment.multiplyScalar(t))
        return resultPoint
    }

    /**
     * Area between the segment and y = 0, computed as the rectangle under the lower endpoint plus
     * the triangle above it, with the width scaled by invHeight. For p1=(0,1) and p2=(2,3): rect =
     * 2, triangle = 2·2·0.5 = 2 and restRect = 1·2 = 2, so the total is 4, which matches the
     * trapezoid (1+3)/2·2.
     */
    fun areaUnderSegment(p1: Vec2, p2: Vec2, invHeight: Float = 1f): Float {
        val rect = (p2.getX() - p1.getX()) * invHeight
        val triangle = rect * abs(p2.getY() - p1.getY()) * 0.5f
        val restRect = min(p1.getY(), p2.getY()) * rect
        return (triangle + restRect)
    }

    /**
     * The difference is wrapped into −180..180 so the blend takes the short way round. For a0=350
     * and a1=10 the difference is −340, wrapped to 20, and t = 0.5 gives 360 % 360 = 0. Kotlin %
     * keeps the sign of the dividend, so results can be negative: a0=10, a1=350, t=1 gives −10.
     */
    fun lerpAngle(a0: Float, a1: Float, t: Float): Float {
        var degrees = (a1 - a0) % 360f
        degrees = if (degrees > 180f) degrees - 360f else if (degrees < -180f) degrees + 360f else degrees
        return (a0 + t * degrees) % 360f
    }

    /**
     * Unclamped: x=15 over 10..20 gives 0.5, and x=25 gives 1.5.
     */
    fun inverseLerp(x: Float, y0: Float, y1: Float): Float {
        return (x - y0) / (y1 - y0)
    }

    fun inverseLerpClamped(x: Float, y0: Float, y1: Float): Float {
        return min(max(inverseLerp(x, y0, y1), 0f), 1f)
    }

    /**
     * Rises from 0 at x0 to 1 at the midpoint and falls back to 0 at x1; outside that range the
     * clamp holds the result at 0.
     */
    fun sinePulse(x0: Float, x1: Float, x: Float): Float {
        return sin(PI.toFloat() * inverseLerpClamped(x, x0, x1))
    }

    /**
     * coerceIn throws IllegalArgumentException when min is greater than max.
     */
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /**
     * smoothstep with the value first: smoothStep(x, x0, x1).
     */
    fun smoothStep(x: Float, x0: Float, x1: Float): Float = smoothstep(x0, x1, x)

    /**
     * This alias and the one below forward unchanged to inverseLerpClamped, with the same argument
     * order.
     */
    fun invLerpClamp(x: Float, y0: Float, y1: Float): Float = inverseLerpClamped(x, y0, y1)

    fun invLerpClamped(x: Float, y0: Float, y1: Float): Float = inverseLerpClamped(x, y0, y1)

    fun acos(x: Float): Float = kotlin.math.acos(x)

    /**
     * Exponential approach of value to target: with k = -rate * dt the distance shrinks by e^k.
     */
    fun exp(value: Float, target: Float, k: Float): Float = target + (value - target) * kotlin.math.exp(k)

    /**
     * For example, x a quarter of the way from x0 to x1 gives 0.0625·2.5 = 0.15625, and halfway
     * gives 0.5.
     */
    fun smoothstep(x0: Float, x1: Float, x: Float): Float {
        val t = inverseLerpClamped(x, x0, x1)
        return t * t * (3f - 2f * t)
    }

    /** The cubic ease of t in 0..1 (3t² − 2t³): flat at both ends. */
    fun curve3(t: Float): Float = smoothstep(0f, 1f, t)

    /**
     * One coordinate of a cubic Bezier curve in Bernstein form.
     */
    private fun cubicBezier(v0: Float, v1: Float, v2: Float, v3: Float, t: Float): Float {
        val omt = 1f - t
        return v0 * omt * omt * omt +
                3f * v1 * omt * omt * t +
                3f * v2 * omt * t * t +
                v3 * t * t * t
    }

    /**
     * Eases along a Bezier curve that starts at (0,0) and ends at (1,1), with b and c as control
     * points. It bisects for the curve parameter whose x equals t, then returns the y at that
     * parameter. The search assumes x rises along the curve. Inputs within 0.001 of either end
     * snap straight to 0 or 1.
     */
    fun bezierEase(b: Vec2, c: Vec2, t: Float): Float {
        if(t > 0.999f){
            return 1f
        }
        if(t < 0.001f){
            return 0f
        }
        //binary search
        var min = 0f
        var max = 1f
        var mid = 0f
        // The range 0..11 runs 12 halvings, which narrow the interval to 1/4096.
        for (i in 0 .. 11) {
            mid = min + 0.5f * (max - min)
            val midX = cubicBezier(0f, b.getValues()[0], c.getValues()[0], 1f, mid)
            if(midX < t){
                min = mid
            } else {
                max = mid
            }
        }
        // Uses the last probed mid, not the centre of the final interval.
        return cubicBezier(0f, b.getValues()[1], c.getValues()[1], 1f, mid)
    }

    /**
     * The highest set bit gives the floor. For 100, numberOfLeadingZeros is 25, highest is 6 and
     * the result is 64. Zero and negative inputs return 1.
     */
    fun floorPowerOfTwo(value: Int): Int {
        if (value <= 0) {
            return 1
        } else {
            val highest = 31 - Integer.numberOfLeadingZeros(value)
            val floor = 1 shl (highest)
            return floor
        }
    }

    // rounds up to a power of two when roundUp is set, otherwise down
    fun nextPowerOfTwo(value: Int, roundUp: Boolean): Int {
        if (value <= 0) {
            return 1
        } else {
            // When rounding up, it uses value−1 so exact powers stay the same: 64 looks at 63 (6
            // bits) and gives 64, 100 looks at 99 (7 bits) and gives 128, and 1 gives 1 shl 0 = 1.
            val exponent = if (roundUp) 32 - Integer.numberOfLeadingZeros(value - 1) else 31 - Integer.numberOfLeadingZeros(value)
            return (1 shl exponent)
        }
    }

    /**
     * For positive y the result lies in 0 until y; for example, floatMod(−1, 360) gives 359.
     */
    fun floatMod(x: Float, y: Float): Float {
        val result = x % y
        return if (result < 0) result + y else result
    }

    /**
     * Arc length of y = k·x² with k = |height|/width², from the vertex out to x = p, using the
     * closed form asinh(2kp)/(4k) + (p/2)·√(1 + 4k²p²).
     */
    fun parabolaArcLength(p: Float, width: Float, height: Float): Float {
        val widthSq = width * width
        val asinhTerm = asinh(abs(height) * 2f * p / widthSq) * widthSq
        val fourHeight = 4f * height
        return asinhTerm / abs(fourHeight) + p * sqrt(fourHeight * height * p * p / (widthSq * widthSq) + 1f) / 2f
    }
}
