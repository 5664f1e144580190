/*
 * Animates a plane landing through three states driven from onTimer(). In flyIn it glides toward a
 * touchdown point, in landing it sinks at its vertical speed until it reaches groundY, and in taxi
 * it slows until it passes a stop point, which ends the behaviour. start() first moves the plane
 * back by four seconds of travel and creates a looping sound, which release() destroys. Rotation
 * is worked out in degrees on each tick, then signed by direction and converted to radians.
 */
package airplane

import app.task.Sound
import app.time.DelayTimer
import runtime.Clock
import debug.DebugFlags
import util.Interpolation
import kotlin.math.PI
import kotlin.math.abs

class PlaneLanding(plane: PlanePart) : PlaneBehavior(plane) {
    private var groundY = 0f
    private var sound: Sound? = null
    private var brakeDistance = 0f
    private var targetX = 0f
    private var state = "flyIn"
    private var maxX = 100f
    private var startWorldX = Float.NaN
    private var screenWidth = plane.landscapeView.viewWidth

    private fun playTireSound() {
        plane.planesPart.planeController?.startSound("airport/tire_screech", 1f, 0f, 0)
    }

    override fun onTimer(e: DelayTimer) {
        val viewScale = plane.viewScale
        val actor = actor

        val t = Clock.now()
        val dt = (t - prevTime).toFloat() /  DebugFlags.timeScale
        prevTime = t
        val dx = actor.vx * dt / 1000f
        actor.setWorldX(actor.getWorldX() + dx)

        var alpha = 0f
        var rotation = 0.0f

        if ("flyIn" == state) {
            var distNorm = 1f
            // Rightward planes touch down at targetX and stop at maxX; leftward planes use the two
            // bounds the other way round.
            val dist = if (actor.vx > 0) targetX - actor.getWorldX() else actor.getWorldX() - maxX
            if (dist < brakeDistance) {
                // Within the braking distance, distNorm rises from 0 at brakeDistance to 1 at the
                // touchdown point; farther out it stays 1.
                distNorm = 1 - dist / brakeDistance
            }
            if (dist < 0f) {
                state = "landing"
            }
            alpha = distNorm
        } else if ("landing" == state) {
            val y = actor.getWorldY() + actor.vy * dt / 1000f
            actor.setWorldY(y)
            // Nose-up angle from height above the ground: 0 to 400·viewScale above it maps onto 2
            // to 10 degrees.
            rotation = Interpolation.map((groundY - actor.getWorldY()), 0f, 400f * viewScale, 2f, 10f)
            if (actor.vy < 20f * viewScale) {
                rotation = 0f
            }
            // Touchdown needs downward motion as well as height, so the plane is clamped onto
            // groundY and the tire sound plays only once.
            if (actor.vy > 0f && actor.getWorldY() >= groundY) {
                actor.setWorldY(groundY)
                state = "taxi"
                playTireSound()
            }
            alpha = 1f
        } else if ("taxi" == state) {
            var brakeDist = 1f
            val dist = if (actor.vx > 0f) maxX - actor.getWorldX() else actor.getWorldX() - targetX
            val maxDist = 200f * viewScale
            if (dist < maxDist) {
                brakeDist = dist / maxDist
            }
            if (dist < 0f) {
                releaseTask()
                return
            }

            alpha = brakeDist

            if (startWorldX.isNaN()) {
                startWorldX = actor.getWorldX()
                rotation = 2f
            } else {
                // The nose settles from 2 degrees to 0 over the first 200·viewScale of taxiing.
                rotation =
                    (Interpolation.map(abs(actor.getWorldX() - startWorldX), 0f, maxDist, 2f, 0f))
            }

            if (abs(actor.vx) > viewScale * 150f) {
                // The factor applies on each tick, not per second: 300 falls to about 274 after
                // ten ticks, and braking stops at 150·viewScale.
                actor.vx *=  0.991f
            }
        } else {
            alpha = 1f
        }

        actor.setRotation(((if (dx > 0f) -rotation else rotation) * PI / 180f).toFloat())
        sound?.let {
            it.setVolume(actor.getScreenX() / screenWidth * 2 - 1)
            it.setPan(alpha * 1.0f)
        }
    }

    fun setTargetX(v: Float) {
        targetX = v
    }

    fun setMaxX(maxX: Float) {
        this.maxX = maxX
    }

    fun setGroundY(value: Float) {
        groundY = value
    }

    override fun release() {
        sound?.destroy()
        sound = null
    }

    override fun setActive(value: Boolean) {
        super.setActive(value)
        if (value) {
            prevTime = Clock.now()
        }
        sound?.setPaused(value)
    }

    override fun start() {
        val actor = actor
        prevTime = Clock.now()
        // Four seconds of travel: vx = -150 gives 600, which moves the plane 600 units to the
        // right so that it flies in.
        brakeDistance = abs(actor.vx) * 4000f / 1000f
        actor.setWorldX(actor.getWorldX() + if (actor.vx > 0f) -brakeDistance else brakeDistance)
        this.sound = Sound.create(plane.renderSettings, "airport/landing_full")
        this.sound!!.setPan(0f)
        this.sound!!.setPaused(isValid())
        this.sound!!.setLooping(true)
    }

    companion object {

    }
}
