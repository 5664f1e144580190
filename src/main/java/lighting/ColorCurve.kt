package lighting

import color.ColorUtils
import interpolation.DataPoint
import interpolation.Interpolator

/**
 * A 0xRRGGBB color over the sun's (or moon's) elevation in degrees, mixed channel by channel
 * between the points.
 */
open class ColorCurve(input: Array<DataPoint>) : Interpolator(input) {
    override fun interpolate(fraction: Float, x1: Any, y1: Any): Any =
        ColorUtils.interpolate(x1 as Int, y1 as Int, fraction)
}
