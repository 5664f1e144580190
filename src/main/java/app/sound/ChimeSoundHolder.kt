/*
 * Keeps a SoundContext, and its dispose is empty, so disposing it releases nothing itself.
 */
package app.sound

import yo.lib.mp.gl.sound.SoundContext

internal class ChimeSoundHolder(private val soundContext: SoundContext) {

    fun dispose() {
    }

}
