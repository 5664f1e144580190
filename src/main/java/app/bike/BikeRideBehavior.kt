/*
 * Runs a bike ride: each update moves the actor by its velocity times the elapsed milliseconds
 * and, while ringing is on, turns the shatun clip by the wheelRotation that BikeActor.applySpeed
 * sets. A random timer flips ringing, and updateRinging keeps the body active only while the
 * script plays and ringing is on. If a stop point is set, the actor is clamped to it and the
 * script finishes once it passes it.
 */
package app.bike

import kotlin.random.Random
import app.layers.RandomUtils.randomFloat
import rs.lib.mp.pixi.DisplayObject
import app.creature.Man
import app.creature.WeatherFigure
import app.creature.ManScriptBase

/**
 * Riding script for a man on a bike.
 *
 * Moves the actor by its velocity, turns the crank while [ringing] is on, toggles it
 * at random intervals and stops the ride at [stopX] when one is set.
 */
class BikeRideBehavior(man: Man, private val bike: BikeActor) : ManScriptBase(man) {

    private lateinit var shatun: DisplayObject

    /**
     * NaN means there is no stop point, and onUpdate returns before the stop check.
     */
    private var stopX = Float.NaN

    fun setStopX(x: Float) { stopX = x }

    override fun onDeactivate() {
        if (actor.isDisposed) return
        man.controlled = false

        man.exited()
    }

    /**
     * A value of -1 means the timer is off; onStart turns it on only with a chance of 0.8 and a
     * positive speed, so some rides never toggle ringing.
     */
    private var turnTimer = -1f
    private var ringing = true

    private fun resetTurnTimer() {
        if(ringing) {
            turnTimer =   randomFloat(2f, 8f)*1000
        } else {
            turnTimer =randomFloat(2f, 8f)*1000
        }
    }

    private fun updateRinging() {
        man.getBodyRef().setActive(isPlay() && ringing)
    }

    override fun doPlay(visible: Boolean) {
        if(actor.isDisposed) return
        updateRinging()
    }

    override fun onStart() {
        man.controlled = true
        // Must run before onUpdate, because the lateinit field is read on each update.
        shatun = bike.mc.getChildByName("shatun")
        val figure = man.getBodyRef() as WeatherFigure
        figure.restartAnimation()

        updateRinging()

        if(Random.nextDouble() < 0.8 && man.speed > 0 * man.speedFactor * man.scale) {
            resetTurnTimer()
        }
    }

    override fun onUpdate(ms: Long) {
        actor.worldX += actor.vx * ms

        if(ringing) {
            shatun.rotation += ms*bike.wheelRotation
        }

        if(turnTimer != -1f) {
            turnTimer -= ms.toFloat()
            if(turnTimer < 0) {
                ringing = !ringing
                updateRinging()
                resetTurnTimer()
            }
        }

        if(stopX.isNaN()) return

        // Direction 1 stops once worldX drops below stopX, and the other direction once it goes
        // above it; clamping to stopX first keeps the ride from overshooting.
        if(actor.direction == 1) {
            if(actor.worldX < stopX) {
                actor.worldX = stopX
                finish()
            }
        } else {
            if(actor.worldX > stopX) {
                actor.worldX = stopX
                finish()
            }
        }
    }
}
