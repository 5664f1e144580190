/*
 * Drives a jet across the view as a takeoff: start() places it off one edge and opens a looping
 * sound. Each update() then moves it along the ground until it passes a random lift-off point, and
 * after that it climbs at a growing tilt. It ends itself once it is as far beyond the far edge as
 * it began before the near one. update() measures elapsed time from Clock and prevTime, which
 * start() and setActive() reset so that a pause never becomes one large step.
 */
package airplane

import app.layers.RandomUtils
import app.task.SoundInstance
import app.task.SoundPool2
import runtime.Clock
import debug.DebugFlags
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class JetTakeoff(plane: PlanePart) : PlaneBehavior(plane) {
    private var targetY = 100f
    private var minX = 0f
    private var maxX = 100f
    private var rotation = 0f
    /**
     * NaN means unset; start() then picks a random lift-off point 300 to 700 units before the view
     * centre.
     */
    private var flyThreshold = Float.NaN
    private var takeoffDistance = 0f
    private val planeWidth = plane.landscapeView.viewWidth

    fun setMinX(minX: Float) {
        this.minX = minX
    }

    fun setMaxX(maxX: Float) {
        this.maxX = maxX
    }

    fun setTargetY(targetY: Float) {
        this.targetY = targetY
    }

    fun setFlyThreshold(flyThreshold: Float) {
        this.flyThreshold = flyThreshold
    }

    private var sound: SoundInstance? = null
    private var state = "running"

    override fun release() {
        sound?.play2()
        sound = null
    }

    override fun setActive(value: Boolean) {
        super.setActive(value)
        if (value) {
            prevTime = Clock.now()
        }
        sound?.setPaused(!value)
    }

    override fun start() {
        val actor = actor
        prevTime = Clock.now()
        if (flyThreshold.isNaN()) {
            flyThreshold = RandomUtils.randomFloat(-700f, -300f)
        }
        // Three seconds of travel at the current speed: vx = 200 gives 600, so a rightward jet
        // starts at x = -600.
        takeoffDistance = abs(actor.vx) * 3000f / 1000f
        actor.setWorldX(if (actor.vx > 0f) -takeoffDistance else planeWidth + takeoffDistance)
        sound = SoundPool2.create(plane.renderSettings, "airport/jet_loop.ogg").apply {
            setPaused(!isValid())
            onStopped()
        }
    }

    override fun update(time: Long) {
        val viewScale = plane.viewScale
        val actor = actor

        val t = Clock.now()
        val dt = (t - prevTime).toFloat() /  DebugFlags.timeScale
        prevTime = t

        // After mirroring for leftward travel, dist is how far past the centre the jet is along
        // its direction of motion, and it is negative while the jet approaches.
        var dist = actor.getWorldX() - planeWidth / 2f
        dist = if (actor.vx < 0) -dist else dist

        val absDist = abs(dist)

        var dx = 0.0f
        var dy = 0.0f


        if ("running" == state) {
            dx = actor.vx * dt / 1000f
            if (dist > flyThreshold) {
                state = "flying"
            }
        } else if ("flying" == state) {
            // Ends at the mirror of the start point: for a rightward jet, once x > planeWidth +
            // takeoffDistance.
            if (dist > takeoffDistance + planeWidth / 2f) {
                releaseTask()
                return
            }

            // tilt by 0.15 degrees per tick, up to 0.3 radians
            if (actor.vx > 0f) {
                if (rotation > -0.3f) {
                    rotation -= 0.002617994f
                }
            } else {
                if (rotation < 0.3f) {
                    rotation += 0.002617994f
                }
            }

            actor.setRotation(  rotation)

            // Both directions climb the same way: rightward has a positive distance and a negative
            // rotation, leftward the reverse, so dy is negative either way.
            val distance = (actor.vx * dt / 1000f).toDouble()
            dx =
                (cos(rotation.toDouble()) * distance)
                    .toFloat()
            dy =
                (distance * sin(rotation.toDouble()))
                    .toFloat()
            actor.vy += -300f * dt / 1000f * viewScale
        } else {
            throw IllegalStateException("Unexpected state=$state")
        }

        val x = actor.getWorldX() + dx
        actor.setWorldX(x)
        actor.setWorldY(actor.getWorldY() + dy)

        // Speed grows by 45.9375·viewScale per second, away from zero, only while x lies strictly
        // between minX and maxX.
        if (x > minX && x < maxX) {
            val accel = dt * 45.9375f / 1000f * viewScale
            actor.vx += if (actor.vx < 0f) -accel else accel
        }

        sound?.let {
            val pan = actor.getWorldX() / planeWidth * 2 - 1
            // Full volume within half a width of the centre, then falling linearly to 0 once the
            // jet is takeoffDistance further out.
            val volume = if (absDist > planeWidth / 2f) 1 - (absDist - planeWidth / 2f) / takeoffDistance else 1f
            it.pan = pan
            it.setVolume2(volume)
        }
    }

    companion object {
    }
}
