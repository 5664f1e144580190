package sky

import interpolation.DataPoint
import interpolation.LinearInterpolator2

/**
 * How far (0..1 of the horizon band) the sun's disk is lifted above its plain position, by sun elevation in degrees.
 */
class HorizonCurve : LinearInterpolator2(
    arrayOf(
        DataPoint(-10f, 0f),
        DataPoint(0f, 0.5f),
        DataPoint(8f, 1f),
        DataPoint(90f, 1f)
    )
)
