/*
 * Checks SolarPositionCalc against hand-worked sun heights over Greenwich and against the moon's
 * phase at two lunar events. The calculator keeps state: setTime must come first. getSunPosition
 * then answers for a point directly, while compute fills state with the sun and the moon phase for
 * the time last set.
 */
package astro

import geo.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class SolarPositionCalcTest {
    private fun at(iso: String): Long = Instant.parse(iso).toEpochMilli()
    private val greenwich = GeoPoint(51.4769, 0.0)

    @Test
    fun sunAtSolsticeNoonInGreenwich() {
        val calc = SolarPositionCalc()
        calc.setTime(at("2024-06-21T12:00:00Z"))
        val sun = calc.getSunPosition(greenwich)
        // 90 - 51.48 + 23.44
        assertEquals(61.96, sun.elevation, 0.2)
        // An azimuth of 180 is due south. The 2 degree tolerance allows for solar noon at zero
        // longitude not falling exactly on 12:00 UTC.
        assertEquals(180.0, sun.azimuth, 2.0)
    }

    @Test
    fun sunIsBelowTheHorizonAtMidnight() {
        val calc = SolarPositionCalc()
        calc.setTime(at("2024-06-21T00:00:00Z"))
        assertTrue(calc.getSunPosition(greenwich).elevation < 0.0)
        // At the winter solstice the tilt is subtracted rather than added, which gives the lower
        // noon height.
        calc.setTime(at("2024-12-21T12:00:00Z"))
        // 90 - 51.48 - 23.44
        assertEquals(15.08, calc.getSunPosition(greenwich).elevation, 0.3)
    }

    @Test
    fun moonPhaseFollowsTheSynodicMonth() {
        val calc = SolarPositionCalc()
        calc.setTime(at("2024-01-25T17:54:00Z")) // full moon
        calc.compute(greenwich)
        // The phase runs from 0 to 1 over the synodic month, so a full moon reads 0.5 and is past
        // the growing half.
        assertEquals(0.5, calc.state.phase, 0.02)
        assertFalse(calc.state.grows)
        calc.setTime(at("2024-01-18T03:53:00Z")) // first quarter
        calc.compute(greenwich)
        assertEquals(0.25, calc.state.phase, 0.03)
        assertTrue(calc.state.grows)
    }

    @Test
    fun computeKeepsTheSunInState() {
        val calc = SolarPositionCalc()
        calc.setTime(at("2024-06-21T12:00:00Z"))
        calc.compute(greenwich)
        // compute must store the same sun position that getSunPosition returns for the same time
        // and point.
        assertEquals(calc.getSunPosition(greenwich).elevation, calc.state.sun.elevation, 1e-9)
    }
}
