/*
 * Checks ColorTemperatureTable.densityFromVisibility against exponential fog, where the opacity at
 * a distance is 1 - exp(-density * distance).
 */
package landscape4

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.exp

class FogTest {
    private fun opacity(density: Float, distance: Float) = 1f - exp(-density * distance)

    @Test
    fun fogLeavesTwoPercentContrastAtTheVisibilityDistance() {
        val density = ColorTemperatureTable.densityFromVisibility(10000f)
        // An opacity of 0.98 at the visibility distance means density * 10000 = ln 50 ≈ 3.912, so
        // the density is about 0.000391.
        assertEquals(0.98f, opacity(density, 10000f), 0.001f)
    }

    @Test
    fun lowerVisibilityGivesThickerFog() {
        assertTrue(
            ColorTemperatureTable.densityFromVisibility(500f) >
                ColorTemperatureTable.densityFromVisibility(20000f)
        )
    }

    @Test
    fun unknownVisibilityGivesNoFog() {
        // An unknown visibility yields zero density rather than NaN.
        assertEquals(0f, ColorTemperatureTable.densityFromVisibility(Float.NaN), 0f)
    }
}
