package app.weather.precip

import app.water2.WaterLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rain sheet's alpha factor by wind (RainBox: the curve of the normalized wind speed). */
class RainWindFadeTest {
    private fun fade(windSpeed: Float) = WindCurve().evaluate(WaterLayer.normalize(windSpeed)) as Float

    @Test
    fun calmRainShowsFully() {
        assertEquals(1f, fade(0f), 1e-6f)
    }

    @Test
    fun rainFadesAsTheWindRises() {
        assertTrue(fade(5f) < fade(1f))
        assertTrue(fade(10f) < fade(5f))
    }

    @Test
    fun galeAndStrongerGiveHalf() {
        assertEquals(0.5f, fade(18.92f), 1e-3f)
        assertEquals(0.5f, fade(40f), 1e-6f)
    }

    @Test
    fun sheetSizesRoundUpToPowersOfTwo() {
        assertEquals(8, WeatherSheet.nextPowerOfTwo(5))
        assertEquals(8, WeatherSheet.nextPowerOfTwo(8))
        assertEquals(1, WeatherSheet.nextPowerOfTwo(1))
    }
}
