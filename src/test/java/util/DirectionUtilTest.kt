/*
 * Checks DirectionUtil's direction indices 1 to 4. LEFT and RIGHT give signs -1 and 1 and UP gives
 * 0. A dx or an x picks left or right by its sign. opposite and flip turn each index around and
 * back again. Only 1 to 4 are valid, and normalized4 wraps values just outside that range back
 * into it.
 */
package util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectionUtilTest {

    @Test
    fun leftMovesTowardsSmallerXAndRightTowardsLarger() {
        assertEquals(-1f, DirectionUtil.sign(DirectionUtil.LEFT), 0f)
        assertEquals(1f, DirectionUtil.sign(DirectionUtil.RIGHT), 0f)
        assertEquals(0f, DirectionUtil.sign(DirectionUtil.UP), 0f)
        // directionSign gives the same value as DirectionUtil.sign for index 2.
        assertEquals(DirectionUtil.sign(2), directionSign(2), 0f)
    }

    @Test
    fun aTargetAheadGivesTheDirectionThatReachesIt() {
        // A walker at x=100 heading for x=40 faces left, for x=160 right.
        assertEquals(DirectionUtil.LEFT, DirectionUtil.directionIndexFromDx(40f - 100f))
        assertEquals(DirectionUtil.RIGHT, DirectionUtil.directionIndexFromDx(160f - 100f))
        for (d in listOf(DirectionUtil.LEFT, DirectionUtil.RIGHT)) {
            assertEquals(d, DirectionUtil.fromSign(DirectionUtil.sign(d)))
            // indexFromX goes by the sign of x, so -7 and 7 map back to the direction they came
            // from.
            assertEquals(d, DirectionUtil.indexFromX(DirectionUtil.sign(d) * 7f))
        }
    }

    @Test
    fun turningTwiceFacesTheFirstWayAgain() {
        for (d in 1..4) {
            val turned = DirectionUtil.opposite(d)
            assertTrue(turned != d)
            assertEquals(d, DirectionUtil.opposite(turned))
            assertEquals(turned, DirectionUtil.flip(d))
            // For the vertical indices the sign is 0, and -0 passes against 0 with a zero
            // tolerance.
            assertEquals(-DirectionUtil.sign(d), DirectionUtil.sign(turned), 0f)
        }
    }

    @Test
    fun onlyTheFourDirectionsAreValidAndTwoAreVertical() {
        assertFalse(DirectionUtil.isValidIndex(0))
        assertFalse(DirectionUtil.isValidIndex(5))
        assertTrue((1..4).all { DirectionUtil.isValidIndex(it) })
        assertEquals(listOf(3, 4), (1..4).filter { DirectionUtil.isVertical(it) })
        // normalized4 sends 5 to 1 and 0 to 4, wrapping once in each direction.
        assertEquals(listOf(1, 2, 3, 4, 1, 4), listOf(1, 2, 3, 4, 5, 0).map { it.normalized4 })
    }
}
