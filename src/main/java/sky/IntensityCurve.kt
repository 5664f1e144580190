package sky

import interpolation.DataPoint
import lighting.ColorCurve

/**
 * Color of the sun's disk by sun elevation in degrees: deep red at the horizon, white high up.
 */
class IntensityCurve : ColorCurve(
    arrayOf(
        DataPoint(-2f, 0xff3c00),
        DataPoint(0f, 0xff6420),
        DataPoint(5f, 0xffae5c),
        DataPoint(15f, 0xfff0c8),
        DataPoint(40f, 0xffffff)
    )
)
