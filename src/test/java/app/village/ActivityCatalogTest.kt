/*
 * Reads YoScriptCondition entries from ActivityCatalog.catalog by id and checks each field.
 * Seasons are a list of season ids, while clouds, temperature, water temperature and hour are
 * compared as lists or Int ranges, alongside the sleep, precipitation and overcast flags. An open
 * limit shows as Int.MIN_VALUE or Int.MAX_VALUE, so a warm-only activity has a temperature range
 * like 16..Int.MAX_VALUE.
 */
package app.village

import app.seasons.SeasonMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The village activities' conditions: each entry of the catalog gives its own values and leaves
 * the rest open (every season, every temperature and hour, rain and overcast ignored).
 */
class ActivityCatalogTest {
    /**
     * An id missing from the catalog, or mapped to another kind of entry, makes the cast throw and
     * fails the test.
     */
    private fun condition(id: String) = ActivityCatalog.catalog[id] as YoScriptCondition

    @Test
    fun anUnlimitedActivityRunsAnyTime() {
        val c = condition("grandpa_wander")
        assertEquals(SeasonMap.seasonIds, c.seasons)
        assertTrue(c.clouds.isEmpty())
        assertEquals(Int.MIN_VALUE..Int.MAX_VALUE, c.temp)
        assertEquals(Int.MIN_VALUE..Int.MAX_VALUE, c.hour)
        assertFalse(c.ignoreSleep)
        assertTrue(c.ignorePrecip)
        assertTrue(c.ignoreOvercast)
    }

    @Test
    fun sunbathingNeedsWarmDaytimeAndNoRain() {
        val c = condition("grandpa_sunbathe")
        assertEquals(listOf("spring", "summer", "autumn"), c.seasons)
        assertEquals(16..Int.MAX_VALUE, c.temp)
        assertEquals(Int.MIN_VALUE..Int.MAX_VALUE, c.waterTemp)
        assertEquals(10..18, c.hour)
        assertFalse(c.ignorePrecip)
        assertFalse(c.ignoreOvercast)
    }

    @Test
    fun winterActivitiesRunOnlyInWinterAndSummerOnesNever() {
        assertEquals(listOf("winter"), condition("grandpa_ski").seasons)
        assertEquals(-10..Int.MAX_VALUE, condition("grandpa_snowman").temp)
        // Fishing's seasons are every season id except winter.
        assertEquals(SeasonMap.seasonIds - "winter", condition("grandpa_fishing").seasons)
        assertEquals(22..Int.MAX_VALUE, condition("grandpa_swimming").waterTemp)
        assertEquals(listOf("clear"), condition("grandpa_shaman").clouds)
        assertFalse(condition("grandpa_shaman").ignorePrecip)
    }
}
