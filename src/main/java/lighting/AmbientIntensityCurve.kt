package lighting

import interpolation.DataPoint
import interpolation.LinearInterpolator2

/**
 * Brightness (0..1) of the diffuse light by sun elevation.
 */
class AmbientIntensityCurve : LinearInterpolator2(
    arrayOf(
        DataPoint(-18f, 0.12f),
        DataPoint(-6f, 0.3f),
        DataPoint(0f, 0.6f),
        DataPoint(10f, 0.9f),
        DataPoint(30f, 1f)
    )
)
