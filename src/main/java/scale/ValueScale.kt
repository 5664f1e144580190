package scale

import interpolation.DataPoint
import lighting.ColorCurve

/**
 * A 0xRRGGBB color over a value (a water's temperature or depth), mixed channel by channel between
 * the points.
 */
open class ValueScale(input: Array<DataPoint>) : ColorCurve(input)
