package yo.lib.mp.gl.sound

import util.Interpolation

/**
 * The crickets' loop volume over the sun elevation the sound context reads (its windSpeed): the
 * birds' curve beside it (0 to 8 degrees, ten to one), scaled to 1 at the horizon. NaN stays NaN,
 * so the crickets stay silent while the elevation is unknown.
 */
object SoundVolumeCurve {
    fun getVolume(elevation: Double): Float = Interpolation.map(elevation.toFloat(), 0f, 8f, 1f, 0.1f)
}
