/*
 * Parses a three-image capabilities answer through JsonUtils and reads it back by layer id. Full
 * entries keep their times and extent, and an entry without a title is dropped. An unknown layer,
 * or a payload with no images key, gives null. AuthenticationData needs an access token but not
 * expires_in.
 */
package yo.lib.mp.model.radar

import app.json.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class RadarCapabilitiesParsingTest {

    /**
     * Image 22 has current 7 against a single available time, and image 1 lacks a title; each one
     * feeds one of the null cases below.
     */
    private val json = """
        {"images": [
          {"id": 5, "title": "Europe radar",
           "times": {"updated": "2026-12-14T05:00:00Z", "current": 1,
                     "available": ["2026-12-14T04:45:00Z", "2026-12-14T05:00:00Z", "2026-12-14T05:15:00Z"]},
           "extent": {"minLat": 34.5, "maxLat": 71.0, "minLon": -25.0, "maxLon": 45.0, "minZoom": 3, "maxZoom": 9}},
          {"id": 22, "title": "Global 15 min",
           "times": {"updated": "2026-12-14T05:00:00Z", "current": 7, "available": ["2026-12-14T05:00:00Z"]},
           "extent": {"minLat": -85.0, "maxLat": 85.0, "minLon": -180.0, "maxLon": 180.0, "minZoom": 1, "maxZoom": 7}},
          {"id": 1,
           "times": {"updated": "2026-12-14T05:00:00Z", "current": 0, "available": []},
           "extent": {"minLat": 0, "maxLat": 0, "minLon": 0, "maxLon": 0}}
        ]}
    """.trimIndent()

    @Test
    fun parsesImagesTimesAndExtent() {
        // checkNotNull fails the test at once with an IllegalStateException if parsing gives null.
        val data = checkNotNull(CapabilitiesData.parseJson(JsonUtils.parseElement(json)))
        // the entry without a title is skipped
        assertEquals(listOf(5, 22), data.images!!.map { it.id })

        val europe = checkNotNull(data.getImageData(CapabilitiesData.ID_EUROPE_RADAR_AND_PRECIP_FORECAST))
        assertEquals("Europe radar", europe.title)
        assertEquals(3, europe.times.available.size)
        // current 1 picks the second of the three available times.
        assertEquals("2026-12-14T05:00:00Z", europe.times.getCurrent())
        assertEquals(34.5, europe.extent.minLat, 0.0)
        assertEquals(71.0, europe.extent.maxLat, 0.0)
        assertEquals(-25.0, europe.extent.minLon, 0.0)
        assertEquals(45.0, europe.extent.maxLon, 0.0)
        assertEquals(3, europe.extent.minZoom)
        assertEquals(9, europe.extent.maxZoom)
    }

    @Test
    fun currentOutsideAvailableIsNull() {
        val data = checkNotNull(CapabilitiesData.parseJson(JsonUtils.parseElement(json)))
        val global = checkNotNull(data.getImageData(CapabilitiesData.ID_GLOBAL_PRECIP_FORECAST_15MIN))
        // The entry still parses with current 7 pointing past its only time; only getCurrent gives
        // null.
        assertNull(global.times.getCurrent())
    }

    @Test
    fun unknownLayerAndMissingImagesGiveNull() {
        val data = checkNotNull(CapabilitiesData.parseJson(JsonUtils.parseElement(json)))
        assertNull(data.getImageData(CapabilitiesData.ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST))
        // A payload keyed layers instead of images makes the whole parse give null, not an empty
        // list.
        assertNull(CapabilitiesData.parseJson(JsonUtils.parseElement("{\"layers\": []}")))
    }

    @Test
    fun authenticationAnswerIsParsed() {
        val auth = checkNotNull(AuthenticationData.parseJson(JsonUtils.parseElement(
            "{\"token_type\": \"bearer\", \"access_token\": \"abc\", \"expires_in\": 3600}")))
        assertEquals("abc", auth.accessToken)
        assertEquals(3600, auth.expiresIn)
        // Without access_token the answer is rejected, but without expires_in it is still
        // accepted.
        assertNull(AuthenticationData.parseJson(JsonUtils.parseElement("{\"token_type\": \"bearer\"}")))
        assertNotNull(AuthenticationData.parseJson(JsonUtils.parseElement(
            "{\"token_type\": \"bearer\", \"access_token\": \"x\"}")))
    }
}
