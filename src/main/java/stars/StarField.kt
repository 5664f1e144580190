/*
 * Spawns shooting stars at random intervals and keeps the list of stars currently alive. While the
 * layer is active, the spawn listener is attached to a one-shot timer. Each tick may create a Star
 * and then rearms the timer with a fresh delay. Play state only starts or stops that timer. Stars
 * register and unregister themselves through addStar and removeStar.
 */
package stars

import color.AlphaColor
import app.util.DelayRange
import app.layers.RandomUtils
import app.time.DelayTimer
import rs.core.event.ObjectEventListener
import rs.core.severe
import landscape.sky.Sky
import landscape.sky.SkyPart
import kotlin.random.Random

class StarField(sky: Sky) : SkyPart(sky) {
    private var starScale = 1f
    private val stars = ArrayList<Star>()
    private val ticker = DelayTimer(1000)
    private val scratch = AlphaColor()

    private val spawnListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            // The width is NaN before layout, so spawning is skipped. The timer is still rearmed,
            // which keeps the spawn cycle going.
            if (!getWidth().isNaN()) {
                spawnStar()
            }
            rescheduleSpawn()
        }
    }

    private fun rescheduleSpawn() {
        // The delay is in milliseconds, normally 10–40 s. One time in a hundred it is replaced by
        // 0–200 ms.
        var delay = (RandomUtils.randomFloatInRange(DelayRange(10f, 40f))*1000).toLong()
        if (Random.nextFloat() < 0.01) { // 1% chance of spawning star earlier
            delay = RandomUtils.randomFloatInRange(DelayRange(0f, 200f)).toLong()
        }
        ticker.delay = delay
        ticker.start()
    }

    fun spawnStar() {
        Star(this).start()
    }

    fun addStar(star: Star) {
        // The star is more opaque where the sky color is less opaque. For example, a sky alpha of
        // 0.3 gives a star alpha of 0.7.
        val alpha = 1f - model.getColor(getHeight(), scratch).alpha
        star.setAlpha(alpha)
        star.scaleX = starScale
        star.scaleY = starScale
        stars.add(star)
    }

    fun removeStar(star: Star) {
        val index = stars.indexOf(star)
        if (index == -1) {
            severe("Star not found")
            return
        }
        stars.removeAt(index)
    }

    override fun doBeforeChildrenDispose() {
        // Each release removes stars[0] through removeStar, so the loop runs size times and always
        // takes the first entry. It never iterates over the list while that list is shrinking.
        for (i in stars.size downTo 1) {
            stars[0].release()
        }
    }

    override fun doPlayChange(value: Boolean) {
        // Play state only runs or pauses the timer. Whether ticks spawn stars depends on the
        // listener attached in doActiveChange.
        if (ticker.isRunning == value) return
        ticker.isRunning = value
    }

    override fun doActiveChange(value: Boolean) {
        if(value) {
            ticker.tickEvent.add(spawnListener)
        } else {
            ticker.tickEvent.remove(spawnListener)
        }
    }
}
