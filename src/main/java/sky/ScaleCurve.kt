package sky

import interpolation.DataPoint
import interpolation.LinearInterpolator2

/**
 * Scale of the sun's crown by the latitude in degrees; near the poles the low sun is drawn larger.
 */
class ScaleCurve : LinearInterpolator2(
    arrayOf(
        DataPoint(-90f, 1.3f),
        DataPoint(-40f, 1f),
        DataPoint(40f, 1f),
        DataPoint(90f, 1.3f)
    )
)
