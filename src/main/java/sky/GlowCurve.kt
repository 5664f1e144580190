package sky

import interpolation.DataPoint
import interpolation.LinearInterpolator2

/**
 * Radius factor of the moon's glow by moon elevation in degrees; the glow is widest near the horizon.
 */
class GlowCurve : LinearInterpolator2(
    arrayOf(
        DataPoint(-5f, 0.6f),
        DataPoint(0f, 1.4f),
        DataPoint(20f, 1f),
        DataPoint(60f, 0.8f)
    )
)
