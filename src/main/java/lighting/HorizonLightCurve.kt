package lighting

import interpolation.DataPoint

/**
 * Moonlight on the landscape by moon elevation: none below the horizon, a cold blue as the moon
 * climbs.
 */
class HorizonLightCurve : ColorCurve(
    arrayOf(
        DataPoint(-2f, 0x000000),
        DataPoint(5f, 0x2a3144),
        DataPoint(20f, 0x3f4a63),
        DataPoint(50f, 0x4d5a78)
    )
)
