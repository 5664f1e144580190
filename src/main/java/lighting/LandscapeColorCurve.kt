package lighting

import interpolation.DataPoint

/**
 * Daylight color of the landscape by sun elevation, before clouds soften it.
 */
class LandscapeColorCurve : ColorCurve(
    arrayOf(
        DataPoint(-18f, 0x1f2638),
        DataPoint(-6f, 0x4a5272),
        DataPoint(0f, 0xc99a8a),
        DataPoint(6f, 0xe9d2bc),
        DataPoint(20f, 0xbcd5eb)
    )
)
