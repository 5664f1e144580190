package sky

import interpolation.DataPoint
import interpolation.LinearInterpolator2

/**
 * Opacity of the sun's glow by sun elevation in degrees: none well below the horizon, strongest at sunrise and sunset.
 */
class AlphaCurve : LinearInterpolator2(
    arrayOf(
        DataPoint(-8f, 0f),
        DataPoint(-2f, 0.6f),
        DataPoint(2f, 1f),
        DataPoint(15f, 0.6f),
        DataPoint(40f, 0.35f)
    )
)
