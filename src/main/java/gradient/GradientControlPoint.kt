/*
 * Holds one gradient stop: a color, a position ratio, and an alpha in percent; assigning NaN falls
 * back to 255 or 100.
 */
package gradient

import app.time2.NameHashes

class GradientControlPoint(var color: Int, ratio: Float, alpha: Float = 100f) {
    /**
     * Constructor values bypass this setter, so NaN given at construction is kept.
     */
    var ratio = ratio; set(value) {
        field = if (value.isNaN()) 255f else value
    }

    /**
     * expressed in persent
     */
    var alpha = alpha; set(value) {
        field = if (value.isNaN()) 100f else value
    }

    override fun toString() = "color=${NameHashes.nameOf(color)}, ratio=${ratio}, alpha=${alpha}"
}
