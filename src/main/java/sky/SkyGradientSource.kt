package sky

import gradient.AnimatedGradient
import gradient.GradientControlPoint
import interpolation.DataPoint

/**
 * The sky's vertical gradient by sun elevation in degrees, from the zenith (ratio 0) to the
 * horizon (ratio 255): night, blue hour, dawn or dusk, and day.
 */
class SkyGradientSource : AnimatedGradient(
    arrayOf(
        DataPoint(-18f, gradient(0x050a1a, 0x0b1630, 0x1a2642)),
        DataPoint(-8f, gradient(0x0e1a3c, 0x29396a, 0x56618c)),
        DataPoint(-2f, gradient(0x2a4a82, 0x7a7fa8, 0xe0a07c)),
        DataPoint(3f, gradient(0x3f6eb0, 0x9fb4d2, 0xf6d0a0)),
        DataPoint(12f, gradient(0x2f6fc4, 0x7eaee0, 0xcfe2f2)),
        DataPoint(40f, gradient(0x2565c0, 0x6aa6e2, 0xc4dcf0))
    )
) {
    /** The gradient's points at this sun elevation; the list is reused by the next call. */
    fun gradientAt(elevation: Float): Any = getPoints(elevation)

    private companion object {
        fun gradient(zenith: Int, middle: Int, horizon: Int): ArrayList<GradientControlPoint> =
            arrayListOf(
                GradientControlPoint(zenith, 0f),
                GradientControlPoint(middle, 150f),
                GradientControlPoint(horizon, 255f)
            )
    }
}
