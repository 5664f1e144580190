package fogcolor

import interpolation.DataPoint
import lighting.ColorCurve

/**
 * Color of the sky near the ground (the near fog) by sun elevation.
 */
class SkyColorCurve : ColorCurve(
    arrayOf(
        DataPoint(-18f, 0x222a3a),
        DataPoint(-6f, 0x505a70),
        DataPoint(0f, 0xb49a98),
        DataPoint(8f, 0xa4b0b8),
        DataPoint(30f, 0x9daab2)
    )
)
