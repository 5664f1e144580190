/*
 * Checks how LocationManager orders its recent-location list. Entries added as favorites form a
 * block at the front, and every insert, move or restore of a non-favorite stays after that block.
 * Each test builds a new manager over an initialized SystemContext, feeds it ids and reads back
 * myRecents. The last tests cover the size cap, the "#home" id, id resolution and the formatting
 * of coordinates.
 */
package yo.core.location

import app.system.SystemContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The recent-location list rules: favorites stay first, new recents go right after them, moves
 * and removals keep the list and the favorite map together, and "#home" never enters the list.
 */
@RunWith(RobolectricTestRunner::class)
class LocationManagerRecentsTest {
    private lateinit var manager: LocationManager

    @Before
    fun setUp() {
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
        // A new manager for each test, so lists from earlier tests do not carry over.
        manager = LocationManager()
    }

    /**
     * For example, ids(1, 2) gives ["gn:1", "gn:2"].
     */
    private fun ids(vararg n: Int) = n.map { "gn:$it" }

    @Test
    fun newRecentGoesFirstAfterTheFavorites() {
        manager.addRecents(ids(1, 2), true)
        manager.insertRecent("gn:3")
        manager.insertRecent("gn:4")
        // Trace: [1*, 2*], then 3 goes after the favorites to give [1*, 2*, 3], then 4 goes before
        // 3 to give [1*, 2*, 4, 3].
        assertEquals(ids(1, 2, 4, 3), manager.myRecents)
        assertTrue(manager.isRecentFavorite("gn:1"))
        assertFalse(manager.isRecentFavorite("gn:4"))
    }

    @Test
    fun insertingAKnownRecentMovesItUpButLeavesAFavoriteInPlace() {
        manager.addRecents(ids(1), true)
        manager.insertRecent("gn:2")
        manager.insertRecent("gn:3")
        // gn:2 is already listed, so it moves up to just after the favorites: [1*, 3, 2] becomes
        // [1*, 2, 3].
        manager.insertRecent("gn:2")
        assertEquals(ids(1, 2, 3), manager.myRecents)
        manager.insertRecent("gn:1")
        assertEquals(ids(1, 2, 3), manager.myRecents)
    }

    @Test
    fun favoritingPutsTheEntryAfterTheLastFavorite() {
        manager.addRecents(ids(1), true)
        manager.insertRecent("gn:3")
        manager.insertRecent("gn:2")
        // [1*, 2, 3]: favoriting 3 gives [1*, 3*, 2]
        manager.setFavorite("gn:3", true)
        assertEquals(ids(1, 3, 2), manager.myRecents)
        // unfavoriting 1 in [1*, 3*, 2] gives [3*, 1, 2]
        manager.setFavorite("gn:1", false)
        assertEquals(ids(3, 1, 2), manager.myRecents)
    }

    @Test
    fun moveRecentShiftsTheEntriesBetween() {
        manager.addRecents(ids(1, 2, 3, 4), false)
        // The entry at index 1 goes to index 3 and the entries between move up one: [1, 2, 3, 4]
        // becomes [1, 3, 4, 2].
        manager.moveRecent(1, 3)
        assertEquals(ids(1, 3, 4, 2), manager.myRecents)
        manager.moveRecent(3, 1)
        assertEquals(ids(1, 2, 3, 4), manager.myRecents)
    }

    @Test
    fun removeAndRestoreAtTheSamePlace() {
        manager.addRecents(ids(1, 2, 3), false)
        // Removal also drops the entry from recentsMap, as the next check shows.
        manager.removeRecentAt(1)
        assertEquals(ids(1, 3), manager.myRecents)
        assertFalse(manager.recentsMap.containsKey("gn:2"))
        manager.addRecentAt(1, "gn:2")
        assertEquals(ids(1, 2, 3), manager.myRecents)
    }

    @Test
    fun restoringIntoTheFavoriteBlockLandsAfterIt() {
        manager.addRecents(ids(1, 2), true)
        manager.insertRecent("gn:3")
        // Index 0 lies inside the favorite block [1*, 2*], so gn:4 lands at index 2, right after
        // it.
        manager.addRecentAt(0, "gn:4")
        assertEquals(ids(1, 2, 4, 3), manager.myRecents)
        // Index 9 is past the end of the list, so gn:5 is appended.
        manager.addRecentAt(9, "gn:5")
        assertEquals(ids(1, 2, 4, 3, 5), manager.myRecents)
    }

    @Test
    fun theListKeepsSeventyButNoFavoriteIsDropped() {
        // 3 favorites plus 77 added ids make 80 entries. The cap of 70 drops the 10 oldest
        // non-favorites, gn:4 to gn:13, and the newest, gn:80, sits right after the favorites.
        manager.addRecents((1..3).map { "gn:$it" }, true)
        for (i in 4..80) manager.addLocation("gn:$i")
        assertEquals(70, manager.myRecents.size)
        assertEquals(ids(1, 2, 3, 80), manager.myRecents.subList(0, 4))
        assertFalse(manager.containsRecent("gn:4"))
    }

    @Test
    fun homeNeverEntersTheRecents() {
        manager.addLocation("#home")
        assertTrue(manager.myRecents.isEmpty())
    }

    @Test
    fun homeResolvesToTheFixedHomeThenTheDefault() {
        // With no fixed home set, "#home" resolves to the default id.
        assertEquals("gn:2640729", manager.resolveId("#home"))
        manager.setFixedHomeId("gn:5")
        assertEquals("gn:5", manager.resolveId("#home"))
        // A bare number gets the "gn:" prefix.
        assertEquals("gn:7", manager.resolveId("7"))
    }

    @Test
    fun coordinatesAreFormattedWithFiveDecimals() {
        // 45.123456 rounds to five decimals, giving 45.12346, and NaN gives null instead of a
        // string.
        assertEquals("45.12346", LocationManager.formatLatitude(45.123456))
        assertEquals(null, LocationManager.formatLongitude(Double.NaN))
    }
}
