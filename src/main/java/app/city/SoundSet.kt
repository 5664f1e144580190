/*
 * Keeps a sound context it never reads, and release has no effect.
 */
package app.city

import yo.lib.mp.gl.sound.SoundContext

class SoundSet(private val soundContext: SoundContext) {
    fun release() {
    }
}
