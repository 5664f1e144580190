/*
 * A creature that can play one sound picked at random from its list, with volume scaled by depth
 * and pan set by screen position, and can make one vertical bob driven by tick. startBob records
 * the rest height, and tick then raises and lowers worldY over bobPeriod once bobDelay has passed,
 * then puts it back.
 */
package brivefen

import app.creature3.Creature
import app.layers.RandomUtils
import app.galvira.WelriVex
import kotlin.math.abs

abstract class BriveFen(private val briveFenContext: BriveFenContext) : Creature(briveFenContext) {
    var sounds: Array<String>? = null
    var volume = 1f
    private var bobbing = false
    private var bobElapsed = 0f
    private var baseY2 = 0f
    var bobHeight = 40f
    var bobPeriod = 250f
    var bobDelay = 0f

    fun getWelriVex(): WelriVex {
        return this.briveFenContext.welriVex
    }

    fun startBob() {
        if (bobbing) return
        // The rest height is taken at the start, so the bob always returns to where it began; a
        // second call while bobbing is ignored.
        baseY2 = worldY
        bobbing = true
        bobElapsed = 0f
    }

    protected fun playSound() {
        val soundPool = landscapeView.getContext().getSoundHandle()
        val sounds = sounds
        if (soundPool == null || sounds == null) {
            return
        }
        val name = RandomUtils.randomElement(sounds)
        var volume = volume
        if (!getWelriVex().scale2.isNaN()) {
            // Volume falls with the square of depth relative to scale2: for example, scale2 100 at
            // worldZ 200 gives a factor of 0.25.
            volume *= getWelriVex().scale2 * getWelriVex().scale2 / (worldZ * worldZ)
        }
        // Maps screen x to a pan from -1 to 1: the left edge gives -1, the centre 0 and the right
        // edge 1.
        val pan = screenX / landscapeView.viewWidth * 2 - 1
        soundPool.startSound("core/" + name, 1f.coerceAtMost(0f.coerceAtLeast(volume)), 1f.coerceAtMost((-1f).coerceAtLeast(pan)))
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (isDisposed) return
        if (bobbing) {
            bobElapsed += dt.toFloat()
            var t = bobElapsed - bobDelay
            // During the delay worldY stays where it is.
            if (t < 0) return
            t /= bobPeriod
            if (t > 1) {
                bobElapsed = 0f
                bobbing = false
                worldY = baseY2
                return
            }
            // A triangle curve: t 0.25 gives 0.5, so a bobHeight of 40 lifts the creature 20, and
            // t 0.5 gives the full 40.
            t = 0.5f - abs(t - 0.5f)
            t *= 2f
            worldY = baseY2 + bobHeight * t
        }
    }
}
