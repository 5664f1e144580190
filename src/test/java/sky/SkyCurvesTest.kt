/*
 * Samples the sky curves at a few elevations. From SkyGradientSource it reads the gradient, taking
 * the last control point as the horizon colour. It also reads the sun's colour from IntensityCurve
 * and the glow's alpha from AlphaCurve.
 */
package sky

import color.ColorUtils2
import gradient.GradientControlPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SkyCurvesTest {
    @Suppress("UNCHECKED_CAST")
    private fun horizonColor(elevation: Float): Int {
        // gradientAt is cast to a list of control points; the last one, at ratio 255 per the next
        // test, is taken as the horizon.
        val points = SkyGradientSource().gradientAt(elevation) as ArrayList<GradientControlPoint>
        return points.last().color
    }

    @Test
    fun skyIsDarkAtNightAndBrightByDay() {
        assertTrue(ColorUtils2.brightness(horizonColor(-30f)) < 0.3f)
        assertTrue(ColorUtils2.brightness(horizonColor(30f)) > 0.8f)
    }

    @Test
    fun gradientRunsFromZenithToHorizon() {
        @Suppress("UNCHECKED_CAST")
        val points = SkyGradientSource().gradientAt(20f) as ArrayList<GradientControlPoint>
        assertEquals(0f, points.first().ratio, 0f)
        assertEquals(255f, points.last().ratio, 0f)
    }

    @Test
    fun sunIsRedAtTheHorizonAndWhiteHighUp() {
        val curve = IntensityCurve()
        assertEquals(0xffffff, curve.valueAt(60f) as Int)
        val low = curve.valueAt(0f) as Int
        // shr 16 and 0xff takes the red byte and 0xff the blue byte of an RGB int, so at elevation
        // 0 red must outweigh blue.
        assertTrue((low shr 16 and 0xff) > (low and 0xff))
    }

    @Test
    fun sunGlowIsNoneWellBelowTheHorizon() {
        assertEquals(0f, AlphaCurve().valueAt(-20f) as Float, 0f)
        // The glow at 2 is stronger than at 40.
        assertTrue(AlphaCurve().valueAt(2f) as Float > AlphaCurve().valueAt(40f) as Float)
    }
}
