package lighting

import interpolation.DataPoint

/**
 * Color of the light falling on the landscape by sun elevation: night blue, the red of dawn and
 * dusk, white by day.
 */
class LightColorCurve : ColorCurve(
    arrayOf(
        DataPoint(-18f, 0x262f45),
        DataPoint(-9f, 0x3a4766),
        DataPoint(-4f, 0x7d7690),
        DataPoint(0f, 0xd7967a),
        DataPoint(4f, 0xf5c49a),
        DataPoint(12f, 0xfff0e0),
        DataPoint(25f, 0xffffff)
    )
)
