/*
 * Samples LandscapeLayout's weighted Choice tables many times to check that each van scene and
 * tank subtype drawn belongs to the fixed sets below, and that every scene turns up at least once
 * in 3000 draws. It also checks Choice against its weights with a three-to-one table and a
 * zero-weight option, and that the colour palettes are filled and give 24-bit RGB values.
 */
package app.town.train

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The goods train spawns its vans from LandscapeLayout's weighted choices; every value must be
 * one that TrainLandscape knows how to build.
 */
class LandscapeLayoutTest {
    private val scenes = setOf("wood", "ntv", "openContainer", "container", "tank", "barrels")
    private val tankSubtypes = setOf(
        "milk", "chem", "sulfuric", "propane", "alcohol", "oink", "vegOil", "water", "oil", "well", "empty"
    )

    @Test
    fun everyVanSceneIsOneTheVanBuildsAndAllComeUp() {
        val seen = HashSet<String>()
        repeat(3000) {
            val scene = LandscapeLayout.carriageTypes().pick()
            assertTrue("unknown scene $scene", scene in scenes)
            seen.add(scene)
        }
        assertEquals(scenes, seen)
    }

    @Test
    fun tankSubtypesAndOpenCargoAreKnown() {
        repeat(2000) {
            val subtype = LandscapeLayout.tankTypes().pick()
            assertTrue("unknown tank $subtype", subtype in tankSubtypes)
        }
        for (cargo in LandscapeLayout.openContainerTypes()) {
            assertTrue(cargo in setOf("coal", "sand", "empty"))
        }
    }

    @Test
    fun choicesFollowTheirWeights() {
        val choice = LandscapeLayout.Choice(3f to "a", 1f to "b", 0f to "never")
        var a = 0
        val n = 8000
        repeat(n) {
            when (choice.pick()) {
                "a" -> a++
                "never" -> throw AssertionError("a zero-weight option was picked")
            }
        }
        // Weights 3 and 1 give "a" a share of 3 / (3 + 1) = 0.75; over 8000 draws the tolerance of
        // 0.03 allows about 240 draws either way.
        assertEquals(0.75, a.toDouble() / n, 0.03)
    }

    @Test
    fun palettesHoldColours() {
        assertTrue(LandscapeLayout.containerColors().isNotEmpty())
        assertTrue(LandscapeLayout.ntvColors().isNotEmpty())
        repeat(200) {
            val c = LandscapeLayout.chemColors().pick()
            assertTrue(c in 0..0xffffff)
        }
    }
}
