/*
 * Checks WeatherSheet.nextPowerOfTwo: 5 rounds up to 8, while 8 and 1, already powers of two, stay
 * unchanged.
 */
package app.weather.precip

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rain and snow sheets' texture sizes. */
class WeatherSheetTest {
    @Test
    fun sheetSizesRoundUpToPowersOfTwo() {
        assertEquals(8, WeatherSheet.nextPowerOfTwo(5))
        assertEquals(8, WeatherSheet.nextPowerOfTwo(8))
        assertEquals(1, WeatherSheet.nextPowerOfTwo(1))
    }
}
