package radar.tile

import app.json.JsonUtils
import app.time.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.TimesData

/**
 * The frames of the radar's time line: past radar frames on whole and half hours up to the
 * current one (marked now), then forecast frames on whole hours while the forecast has no gap,
 * then whole hours at least two hours apart.
 */
class TileRequestFactoryTest {

    private fun times(vararg t: String) = t.joinToString(",") { "\"2026-12-14T$it:00\"" }

    private val json = """
        {"images": [
          {"id": 5, "title": "Europe radar",
           "times": {"updated": "2026-12-14T05:00:00", "current": 5,
                     "available": [${times("03:45", "04:00", "04:15", "04:30", "04:45", "05:00")}]},
           "extent": {"minLat": 34.5, "maxLat": 71.0, "minLon": -25.0, "maxLon": 45.0, "minZoom": 3, "maxZoom": 9}},
          {"id": 22, "title": "Global 15 min",
           "times": {"updated": "2026-12-14T05:00:00", "current": 0,
                     "available": [${times("05:00", "05:15", "05:30", "05:45", "06:00", "06:15", "06:30", "06:45",
                                           "07:00", "07:15", "09:00", "10:00", "11:00")}]},
           "extent": {"minLat": -85.0, "maxLat": 85.0, "minLon": -180.0, "maxLon": 180.0, "minZoom": 1, "maxZoom": 7}}
        ]}
    """.trimIndent()

    private fun at(hm: String) = TimeUtils.parseDateTime("2026-12-14T$hm:00")

    @Test
    fun regionalRadarFramesThenForecastFrames() {
        val data = checkNotNull(CapabilitiesData.parseJson(JsonUtils.parseElement(json)))
        val frames = checkNotNull(TileRequestFactory.buildTimesFromCapabilities(RadarApi.RALLELIX_EU_RADAR, data))

        assertEquals(listOf("04:00", "04:30", "05:00", "06:00", "07:00", "09:00", "11:00").map { at(it) },
            frames.map { it.epochMillis })
        // only the current radar frame is now
        assertEquals(listOf(false, false, true, false, false, false, false), frames.map { it.isNow })
        // radar frames come from the regional layer, the later ones from the forecast layer
        assertEquals(RadarApi.RALLELIX_EU_RADAR, frames[2].api)
        assertEquals(RadarApi.RALLELIX_PRECIP_FORECAST_15MIN, frames[3].api)
        // frames run forward in time
        assertTrue(frames.zipWithNext().all { (a, b) -> a.epochMillis < b.epochMillis })
    }

    @Test
    fun forecastGapAfterTheLastFrameAddsNoDuplicate() {
        val data = checkNotNull(TimesData.parseJson(JsonUtils.parseElement(
            """{"updated": "2026-12-14T05:00:00", "current": 0, "available": [${times("05:00", "06:00", "11:00")}]}""")))
        val frames = TileRequestFactory.buildTimes(RadarApi.RALLELIX_PRECIP_FORECAST_15MIN, data)
        assertEquals(listOf("05:00", "06:00", "11:00").map { at(it) }, frames.map { it.epochMillis })
    }

    @Test
    fun nwsLayerHasNoCapabilityFrames() {
        val data = checkNotNull(CapabilitiesData.parseJson(JsonUtils.parseElement(json)))
        assertNull(TileRequestFactory.buildTimesFromCapabilities(RadarApi.NWS_RADAR, data))
    }
}
