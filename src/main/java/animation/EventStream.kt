package animation

import kotlin.math.PI
import kotlin.math.cos

/**
 * The easing the landscape view animates its transform with: slow at the start and the end,
 * fastest in the middle.
 */
class EventStream {
    /**
     * Maps the animation's progress (0 to 1) to the interpolated fraction (0 to 1).
     */
    fun getInterpolation(input: Float): Float {
        return (cos((input + 1) * PI) / 2.0 + 0.5).toFloat()
    }
}
