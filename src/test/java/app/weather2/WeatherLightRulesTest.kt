/*
 * Checks how a WeatherState built from a sky JSON record turns precipitation, thunder and clouds
 * into the contrast factor, cloud cover and precipitation density. Each test parses a small record
 * and may then change fields directly, so the derived values must reflect changes made after
 * reading.
 */
package app.weather2

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that turn the weather into what the landscape's light, clouds and precipitation show. */
class WeatherLightRulesTest {
    /**
     * Each call builds a fresh WeatherState and has its sky read the parsed object, so no test
     * shares sky state with another.
     */
    private fun weather(skyJson: String) = WeatherState().apply {
        sky.readFrom(Json.parseToJsonElement(skyJson).jsonObject)
    }

    @Test
    fun precipitationDimsTheLightByItsKind() {
        assertEquals(1f, weather("""{"precipitation":{"mode":"no"}}""").getContrastFactor(), 0f)
        assertEquals(0.8f, weather("""{"precipitation":{"mode":"rain"}}""").getContrastFactor(), 0f)
        // Snow read from a weather record brightens like snow, not like rain.
        assertEquals(1f, weather("""{"precipitation":{"mode":"snow"}}""").getContrastFactor(), 0f)
        // Thunder is switched on after reading, and the factor must still drop below plain rain's
        // 0.8.
        val storm = weather("""{"precipitation":{"mode":"rain"}}""")
        storm.sky.thunderstorm.setHave(true)
        assertEquals(0.6f, storm.getContrastFactor(), 0f)
    }

    @Test
    fun cloudCoverFollowsTheCrossFadeOnlyTowardOrFromOvercast() {
        val w = weather("""{"clouds":{"value":"overcast"}}""")
        assertEquals(1f, w.sky.cloudCover, 0f)
        // With overcast as the primary clouds and partly cloudy as the secondary, the 0.25 passed
        // to setPrecipitation takes cover from 1 down to 1 - 0.25 = 0.75.
        w.sky.secondaryClouds.value = "partlyCloudy"
        w.setPrecipitation(0.25f)
        assertEquals(0.75f, w.sky.cloudCover, 1e-6f)
        // Once neither side of the fade is overcast, the fade no longer counts and cover is 0.
        w.sky.clouds.value = "fair"
        assertEquals(0f, w.sky.cloudCover, 0f)
    }

    @Test
    fun precipitationDensityComesFromTheIntensityUnlessGiven() {
        // Mode "no" gives zero density even though the intensity is heavy.
        assertEquals(0f, weather("""{"precipitation":{"mode":"no","intensity":"heavy"}}""").sky.precipitation.effectiveDensity, 0f)
        assertEquals(0.3f, weather("""{"precipitation":{"mode":"rain","intensity":"regular"}}""").sky.precipitation.effectiveDensity, 0f)
        assertEquals(1f, weather("""{"precipitation":{"mode":"snow","intensity":"heavy"}}""").sky.precipitation.effectiveDensity, 0f)
        val given = weather("""{"precipitation":{"mode":"rain","intensity":"heavy"}}""").sky.precipitation
        // A density set directly overrides the one derived from the intensity.
        given.density = 0.2f
        assertEquals(0.2f, given.effectiveDensity, 0f)
    }
}
