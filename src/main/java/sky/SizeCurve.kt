package sky

import interpolation.DataPoint
import interpolation.LinearInterpolator2

/**
 * Size factor of the sun's glow by sun elevation in degrees; the glow spreads wide low over the horizon.
 */
class SizeCurve : LinearInterpolator2(
    arrayOf(
        DataPoint(-5f, 1.6f),
        DataPoint(0f, 1.4f),
        DataPoint(10f, 1f),
        DataPoint(40f, 0.8f)
    )
)
