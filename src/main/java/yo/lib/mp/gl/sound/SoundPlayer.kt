/*
 * Base for sound players: it gives each one its own sound pool from the context's sound manager
 * and registers that pool with the context, so the context's mute and dispose reach it.
 */
package yo.lib.mp.gl.sound

import app.task.SoundFactory
import app.task.SoundPool2

abstract class SoundPlayer(protected var soundContext: SoundContext) {
    var pool: SoundPool2 = SoundFactory.createPool(this.soundContext.soundManager)

    init {
        this.soundContext.addPool(this.pool)
    }
}
