package astro

import geo.GeoPoint
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Sun and moon positions for the time set by setTime (GMT milliseconds), after the low-precision
 * formulas of the Astronomical Almanac (the sun within about 0.01 degree, the moon within about
 * a degree), and the moon's phase.
 */
class SolarPositionCalc {
    val state = SunMoonState()
    private var gmt = 0L

    fun setTime(gmt: Long) {
        this.gmt = gmt
    }

    /** The sun's position at [point], also kept in state.sun. */
    fun getSunPosition(point: GeoPoint): SkyPosition {
        val d = daysSinceJ2000(gmt)
        val ra = DoubleArray(2)
        sunEquatorial(d, ra)
        toHorizontal(d, point, ra[0], ra[1], state.sun)
        return state.sun
    }

    fun update(gmt: Long) = setTime(gmt)

    /** Sun, moon and phase at [point], kept in state; returns the sun's position. */
    fun compute(point: GeoPoint): SkyPosition {
        val d = daysSinceJ2000(gmt)
        val ra = DoubleArray(2)
        val sunLongitude = sunEquatorial(d, ra)
        toHorizontal(d, point, ra[0], ra[1], state.sun)
        val moonLongitude = moonEquatorial(d, ra)
        toHorizontal(d, point, ra[0], ra[1], state.moon)
        var age = normalizeDegrees(moonLongitude - sunLongitude) / 360.0
        if (age >= 1.0) age -= 1.0
        state.phase = age
        state.grows = age < 0.5
        return state.sun
    }

    companion object {
        private const val RAD = PI / 180.0
        private const val J2000_MS = 946728000000L // 2000-01-01T12:00:00Z

        fun daysSinceJ2000(gmt: Long): Double = (gmt - J2000_MS) / 86400000.0

        fun normalizeDegrees(a: Double): Double = a - 360.0 * floor(a / 360.0)

        private fun obliquity(d: Double): Double = (23.439 - 0.0000004 * d) * RAD

        /** Writes right ascension and declination (radians) to [out]; returns the ecliptic longitude in degrees. */
        private fun sunEquatorial(d: Double, out: DoubleArray): Double {
            val g = normalizeDegrees(357.529 + 0.98560028 * d) * RAD
            val q = normalizeDegrees(280.459 + 0.98564736 * d)
            val l = normalizeDegrees(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
            eclipticToEquatorial(l * RAD, 0.0, obliquity(d), out)
            return l
        }

        private fun moonEquatorial(d: Double, out: DoubleArray): Double {
            val l = normalizeDegrees(218.316 + 13.176396 * d)
            val m = normalizeDegrees(134.963 + 13.064993 * d) * RAD
            val f = normalizeDegrees(93.272 + 13.229350 * d) * RAD
            val lon = normalizeDegrees(l + 6.289 * sin(m))
            val lat = 5.128 * sin(f)
            eclipticToEquatorial(lon * RAD, lat * RAD, obliquity(d), out)
            return lon
        }

        private fun eclipticToEquatorial(lon: Double, lat: Double, e: Double, out: DoubleArray) {
            out[0] = atan2(sin(lon) * cos(e) - Math.tan(lat) * sin(e), cos(lon))
            out[1] = asin(sin(lat) * cos(e) + cos(lat) * sin(e) * sin(lon))
        }

        private fun toHorizontal(d: Double, point: GeoPoint, ra: Double, dec: Double, out: SkyPosition) {
            val siderealDegrees = normalizeDegrees(280.46061837 + 360.98564736629 * d + point.longitude)
            val h = siderealDegrees * RAD - ra
            val phi = point.latitude * RAD
            val elevation = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h))
            val azimuth = atan2(sin(h), cos(h) * sin(phi) - Math.tan(dec) * cos(phi))
            out.elevation = elevation / RAD
            out.azimuth = normalizeDegrees(azimuth / RAD + 180.0)
        }
    }
}
