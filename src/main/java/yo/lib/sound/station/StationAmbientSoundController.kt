/*
 * Keeps the sound context it is given for station ambient sound.
 */
package yo.lib.sound.station

import yo.lib.mp.gl.sound.SoundContext

class StationAmbientSoundController(
    private val soundContext: SoundContext
) {
    fun update() {

    }

    fun dispose() {

    }
}
