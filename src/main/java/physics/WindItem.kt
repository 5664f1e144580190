package physics

import app.time.DelayTimer
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI

/**
 * A stem that the wind bends: a damped spring that turns [dob] about its pivot. The wind force
 * pushes it, the spring pulls it back to rest, so a steady force F holds it at F / springStrength
 * degrees. It is stepped about 30 times a second while running.
 */
class WindItem(private val dob: DisplayObject) {
    private var name: String? = null
    var mass = 1f
    private var springStrength = 20f
    private var damping = 0.9f
    private var force = 0f
    private var angle = 0f
    private var velocity = 0f
    private val timer = DelayTimer(STEP_MS)

    private val tickListener = ObjectEventListener<Any?> {
        step(STEP_MS / 1000f)
    }

    init {
        timer.tickEvent.add(tickListener)
    }

    fun setName(value: String?) {
        name = value
    }

    fun getName(): String? = name

    fun setSpringStrength(value: Float) {
        springStrength = value
    }

    /**
     * The share of the speed kept from one step to the next.
     */
    fun setDamping(value: Float) {
        damping = value
    }

    fun setForce(value: Float) {
        force = value
    }

    fun setRunning(value: Boolean) {
        if (timer.isRunning() == value) return
        if (value) timer.start() else timer.stop()
    }

    /**
     * One step of [dt] seconds: the spring and the wind accelerate the stem, damping slows it.
     */
    fun step(dt: Float) {
        val acceleration = (force - springStrength * angle) / mass
        velocity = (velocity + acceleration * dt) * damping
        angle += velocity * dt
        dob.rotation = (angle * PI / 180.0).toFloat()
    }

    fun dispose() {
        timer.tickEvent.remove(tickListener)
        timer.stop()
    }

    companion object {
        private const val STEP_MS = 33L
    }
}
