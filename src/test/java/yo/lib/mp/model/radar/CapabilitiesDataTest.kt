/*
 * Checks CapabilitiesData.parseJson on a compact payload: an image that lacks its fields is
 * dropped and a full one is kept. TimesData gives null when current points past the available
 * list.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CapabilitiesDataTest {
    private val good = """{"id":5,"title":"Europe","times":{"updated":"u","current":1,"available":["t0","t1"]},
        "extent":{"minLat":30.5,"maxLat":70,"minLon":-20,"maxLon":40,"minZoom":2,"maxZoom":9}}"""

    @Test
    fun parsesImagesAndSkipsBrokenOnes() {
        val data = CapabilitiesData.parseJson(Json.parseToJsonElement("""{"images":[$good,{"id":7}]}"""))!!
        assertEquals(1, data.images!!.size)
        val image = data.getImageData(CapabilitiesData.ID_EUROPE_RADAR_AND_PRECIP_FORECAST)!!
        // current is an index into available, so 1 picks the second entry, t1.
        assertEquals("t1", image.times.getCurrent())
        assertEquals(30.5, image.extent.minLat, 0.0)
        assertEquals(9, image.extent.maxZoom)
        assertNull(data.getImageData(CapabilitiesData.ID_GLOBAL_PRECIP_FORECAST))
    }

    @Test
    fun rejectsPayloadWithoutImagesAndOutOfRangeCurrentTime() {
        assertNull(CapabilitiesData.parseJson(Json.parseToJsonElement("""{"foo":1}""")))
        val times = TimesData.parseJson(Json.parseToJsonElement("""{"updated":"u","current":2,"available":["a"]}"""))!!
        // With a single available entry, index 2 is out of range and getCurrent gives null instead
        // of throwing.
        assertNull(times.getCurrent())
    }
}
