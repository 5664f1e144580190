package astro

/**
 * Position of a body on the sky as seen from a point on the earth, in degrees: elevation above
 * the horizon (negative below it) and azimuth clockwise from north.
 */
class SkyPosition {
    @JvmField
    var elevation = 0.0
    @JvmField
    var azimuth = 0.0

    override fun toString(): String {
        return "elevation $elevation\nazimuth $azimuth"
    }
}

/**
 * Sun and moon for one moment and place. phase is the moon's age as a fraction of the synodic
 * month (0 new moon, 0.5 full moon); grows is true while the lit part grows (phase below 0.5).
 */
class SunMoonState {
    val sun = SkyPosition()
    val moon = SkyPosition()
    var phase = 0.0
    var grows = true
}
