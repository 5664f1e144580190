/*
 * Counts a script down from a settable delay, 10000 by default, and finishes it once the time
 * passed in onUpdate exceeds the delay.
 */
package app.flags

import app.creature.Man
import app.creature.ManScriptBase

internal class DelayedScript(man: Man) : ManScriptBase(man) {
    private var delay = 10000L
    private var remaining = -1L

    fun setDelay(delay: Long) {
        this.delay = delay
    }

    override fun onStart() {
        remaining = delay
    }

    override fun onUpdate(dt: Long) {
        if (remaining != -1L) {
            remaining -= dt
            // Finishes only once the delay is overrun, and -1 stops further counting.
            if (remaining < 0) {
                remaining = -1
                finish()
            }
        }
    }

}
