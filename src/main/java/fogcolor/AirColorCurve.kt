package fogcolor

import interpolation.DataPoint
import lighting.ColorCurve

/**
 * Color of distant air (the far fog) by sun elevation.
 */
class AirColorCurve : ColorCurve(
    arrayOf(
        DataPoint(-18f, 0x1a2232),
        DataPoint(-6f, 0x4a5468),
        DataPoint(0f, 0xc8a090),
        DataPoint(8f, 0xd2d8e0),
        DataPoint(30f, 0xdde6ee)
    )
)
