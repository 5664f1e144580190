/*
 * Checks that a WeatherData observation comes back from WorkManager input Data with every field it
 * set, and that an unset location id is left out as a key instead of being written as null.
 */
package yo.host.worker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WeatherDataTest {

    @Test
    fun anObservationCrossesWorkManagerInputDataWhole() {
        val data = WeatherData()
        data.weather = "rain"
        data.holdForMs = 600000L
        data.utcObserved = 1000000L
        data.lat = 55.75
        data.lon = 37.61
        data.altitude = 120.0
        data.accuracy = 15f
        data.locationId = "2643743"

        // The round trip goes through Data, which is the form a worker's input takes, so each
        // value asserted below came back through its key.
        val back = WeatherData.fromInputData(data.toInputData())

        assertEquals("rain", back.weather)
        assertEquals(600000L, back.holdForMs)
        assertEquals(1000000L, back.utcObserved)
        // A delta of 0.0 asks for exact equality, so the coordinates must come back unchanged and
        // not merely close.
        assertEquals(55.75, back.lat, 0.0)
        assertEquals(37.61, back.lon, 0.0)
        assertEquals(120.0, back.altitude, 0.0)
        assertEquals(15f, back.accuracy, 0f)
        assertEquals("2643743", back.locationId)
    }

    @Test
    fun aMissingLocationIdIsLeftOutOfTheInputData() {
        val data = WeatherData()
        data.weather = "clear"

        val inputData = data.toInputData()

        assertFalse(inputData.keyValueMap.containsKey("locationId"))
        assertNull(WeatherData.fromInputData(inputData).locationId)
        // holdFor is always written, since the report worker's age check reads it
        assertTrue(inputData.keyValueMap.containsKey(WeatherData.HOLD_FOR))
    }
}
