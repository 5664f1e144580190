/*
 * Spawns cars on a landscape: one or two at random spots on shallow attach, then one at an edge
 * each time the delay timer fires. The tick listener creates a car and re-arms the timer, so
 * spawning is a chain that stops when the timer is stopped on hide or detach and resumes on show.
 */
package airplane

import kotlin.math.floor
import landscape2.LandscapePart
import app.layers.RandomUtils
import random.RandomSource
import rs.core.event.ObjectEventListener
import landscape4.UpdateDelta
import app.time.DelayTimer

class CarsPart(name: String?, options: String?) : LandscapePart(name, options) {
    private val timer = DelayTimer(1000L, 1)
    private val tickListener = ObjectEventListener<DelayTimer> {
        // Timer ticks must not outlive attachment, since onDetach stops the timer and removes this
        // listener.
        if (!isAttached()) throw IllegalStateException("CarsPart is not attached")
        createCar()
        scheduleNext()
    }

    private fun spawnInitialCars() {
        // A random 0.3 gives 1 + floor(0.6) = 1 car, and 0.7 gives 1 + floor(1.4) = 2.
        val n = ((1 + floor(RandomSource.nextFloat() * 2))).toInt()
        for (i in 0 until n) {
            spawnCar()
        }
    }

    private fun spawnCar(): RunawayCar {
        val scale = getVectorScale()
        val car = RunawayCar()
        add(car)
        val actor = car.actor
        actor.vx = randomSpeed() * scale
        // Scatters the car across the land, up to half its width past either edge: with land width
        // 1000, car width 100 and random 0.5, x = -50 + floor(550) = 500.
        actor.setWorldX(-actor.getWidth() / 2 + floor(RandomSource.nextFloat() * (getLandscape().getLandWidth() + actor.getWidth())))
        actor.setWorldY(5 * scale)
        if (RandomSource.nextFloat() < 0.5f) {
            actor.vx = -actor.vx
            actor.setFlipX(true)
        }
        car.startTween()
        return car
    }

    // Enters from the left edge, or from the right edge half of the time
    private fun createCar(): RunawayCar {
        val scale = getVectorScale()
        val car = RunawayCar()
        add(car)
        val actor = car.actor
        actor.vx = randomSpeed() * scale
        actor.setWorldX(-actor.getWidth() / 2)
        actor.setWorldY(5 * scale)

        if (RandomSource.nextFloat() < 0.5) {
            // Half the car's width past the right edge, mirroring the left start at minus half the
            // width.
            actor.setWorldX(getLandscape().getLandWidth() + actor.getWidth() / 2)
            actor.vx = -actor.vx
            actor.setFlipX(true)
        }
        car.startTween()
        return car
    }

    private fun scheduleNext() {
        // The delay is 10000 to 20000 ms, truncated to whole milliseconds.
        val delay = RandomUtils.randomFloat(10000f, 20000f).toLong()
        timer.setDelay(delay)
        timer.reset()
        timer.start()
    }

    private fun randomSpeed(): Float {
        // Gives 20 to 70 before callers multiply by the vector scale; a random 0.5 gives 45.
        return 20 + RandomSource.nextFloat() * 50
    }

    override fun onDetach() {
        timer.stop()
        timer.onTick.remove(tickListener)
        removeAllChildren()
    }

    private fun onIdle() {
        onNoop()
    }

    private fun onNoop() {
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all) {
            onIdle()
        } else if (delta.light) {
            onNoop()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        if (!value) {
            timer.stop()
        } else {
            // Showing again re-arms the timer with a fresh random delay.
            scheduleNext()
        }
    }

    /**
     * Called by a car's tween listener when its tween finishes without being cancelled.
     */
    fun disposeCar(p: RunawayCar) {
        p.dispose()
    }

    override fun onAttachShallow() {
        spawnInitialCars()
        scheduleNext()
        timer.onTick.add(tickListener)
    }

    companion object {
    }
}
