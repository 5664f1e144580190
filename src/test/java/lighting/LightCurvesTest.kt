/*
 * Checks the lighting curves at inputs the tests treat as night (negative) through day (positive).
 * Ambient intensity rises with the input, and light color goes from blue-heavy at night to warm at
 * sunrise to white by day. Horizon light is zero below zero, and colors mix channel by channel as
 * packed 0xRRGGBB ints.
 */
package lighting

import color.ColorUtils2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LightCurvesTest {
    /**
     * Red is bits 16 to 23 of the packed color, so 0xff0080 gives 0xff; blue below is the low
     * byte, here 0x80.
     */
    private fun red(c: Int) = c shr 16 and 0xff
    private fun blue(c: Int) = c and 0xff

    @Test
    fun ambientLightGrowsFromNightToDay() {
        val curve = AmbientIntensityCurve()
        val night = curve.valueAt(-30f) as Float
        val twilight = curve.valueAt(-3f) as Float
        val sunrise = curve.valueAt(0f) as Float
        val day = curve.valueAt(45f) as Float
        assertTrue(night < twilight)
        assertTrue(twilight < sunrise)
        assertTrue(sunrise < day)
        // The tolerance is zero, so day must be exactly 1 and night exactly 0.12.
        assertEquals(1f, day, 0f)
        assertEquals(0.12f, night, 0f)
    }

    @Test
    fun lightIsWhiteByDayBlueByNightAndWarmAtSunrise() {
        val curve = LightColorCurve()
        assertEquals(0xffffff, curve.valueAt(60f) as Int)
        val night = curve.valueAt(-25f) as Int
        assertTrue(blue(night) > red(night))
        val sunrise = curve.valueAt(1f) as Int
        assertTrue(red(sunrise) > blue(sunrise))
    }

    @Test
    fun colorCurveMixesChannelsBetweenPoints() {
        val curve = ColorCurve(
            arrayOf(interpolation.DataPoint(0f, 0x000000), interpolation.DataPoint(10f, 0xff0080))
        )
        // Halfway from 0x000000 to 0xff0080, red is 255 * 0.5 = 127.5, which is expected as 0x80.
        // Blue is 128 * 0.5 = 64, or 0x40, and green stays 0.
        assertEquals(0x800040, curve.valueAt(5f) as Int)
    }

    @Test
    fun moonlightIsNoneBelowTheHorizon() {
        assertEquals(0, HorizonLightCurve().valueAt(-10f) as Int)
        assertTrue(ColorUtils2.brightness(HorizonLightCurve().valueAt(40f) as Int) > 0f)
    }

    @Test
    fun cloudinessMixesTowardTheAmbientColor() {
        // A weight of 0 returns the first color unchanged and a weight of 1 returns the second.
        val clear = ColorUtils2.mix(0xffd080, 0x808080, 0f)
        val overcast = ColorUtils2.mix(0xffd080, 0x808080, 1f)
        assertEquals(0xffd080, clear)
        assertEquals(0x808080, overcast)
    }
}
