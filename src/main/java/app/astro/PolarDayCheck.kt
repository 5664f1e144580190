package app.astro

import astro.SkyPosition

/**
 * Midnight sun from one sun position: the sun stands above the horizon, low (under the earth's
 * axial tilt, 23.44 degrees), while it crosses the meridian (azimuth near north or south), as at
 * its lower culmination on a polar day. Without the latitude a winter noon sun near a polar
 * circle, as low on the meridian, reads the same.
 */
object PolarDayCheck {
    private const val MERIDIAN_DEGREES = 15.0
    private const val OBLIQUITY_DEGREES = 23.44

    fun check(sun: SkyPosition): Boolean {
        if (sun.elevation <= 0.0 || sun.elevation >= OBLIQUITY_DEGREES) return false
        val azimuth = ((sun.azimuth % 360.0) + 360.0) % 360.0
        // distance (degrees) from the north-south line
        val offMeridian = Math.min(Math.min(azimuth, 360.0 - azimuth), Math.abs(azimuth - 180.0))
        return offMeridian <= MERIDIAN_DEGREES
    }
}
