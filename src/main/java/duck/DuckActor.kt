/*
 * Configures a duck vessel whose sway is set once from its duration and whose heading and
 * horizontal speed follow the landscape's wind. updateDirection runs when the actor reaches the
 * stage and again on every context change. applyEntryMode starts an offscreen entry at the stage
 * edge picked by the wind's sign, and the companion adjustSpeed slows a speed as normalized wind
 * grows.
 */
package duck

import duck.Vessel.Companion.Info
import duck.Vessel.Companion.Mode
import app.ocean.OceanLifePart
import graphics.math.CurveMath
import landscape4.LandscapeContext
import rs.core.event.DeltaEvent
import app.water2.WaterLayer
import kotlin.math.abs
import kotlin.random.Random

/**
 * Duck whose direction and speed follow the wind.
 */
class DuckActor(life: OceanLifePart, symbolName: String, info: Info) : Vessel(life, symbolName, info) {
    init {
        motionMode = 3
        soundName = "yolib/duck-08"
        val duration = info.duration
        // Duration 21 gives 21/14 = 1.5 and denumerator 2.25, so sway ≈ 0.022, rotation ≈ 0.27 and
        // frequency 0.002 before the ±5% jitter below.
        val k = CurveMath.clamp(duration / 14f, 1.0f, 1.6f)
        val denumerator = k * k
        swayAmplitude = 0.05f / denumerator
        rotationAmplitude = 0.6f / denumerator
        swayFrequency = 0.003f / k
        swayFrequency = swayFrequency * (1 + (Random.nextFloat() - 0.5f) * 0.1f)
    }

    /**
     * Updates movement direction and horizontal speed based on wind strength and sign.
     */
    private fun updateDirection() {
        val strength = context.windSpeed()
        val absStrength = abs(strength)
        // Near-zero wind leaves the previous direction and vx untouched.
        if (absStrength > 1e-6f) {
            val dir = if (strength < 0f) 1 else 2
            direction = dir
            // Speed grows with the square of wind strength: strength 5 gives 1 + 25 * 0.02 = 1.5
            // times |velocity|.
            vx = directionSign.toFloat() * abs(velocity) * (1f + absStrength * absStrength * 0.02f)
        }
    }

    /**
     * Applies entry mode and adjusts x-axis offset for offscreen starts.
     */
    override fun applyEntryMode(mode: Mode) {
        val windX = context.windSpeed()
        val absStrengthX = abs(windX)
        if ((mode == Mode.OFFSCREEN_INSTANT || mode == Mode.OFFSCREEN_DELAYED) && absStrengthX > 1e-6f) {
            val dir = if (windX < 0f) 1 else 2
            direction = dir
            // Direction 2 starts at the left edge with worldX moved back half a width, direction 1
            // at the right edge moved forward. Other modes, or calm wind, use the base handling.
            if (direction == 2) {
                screenX = 0f
                worldX = worldX - width / 2
            } else {
                screenX = landscapeView.stageWidth().toFloat()
                worldX = worldX + width / 2
            }
            return
        }

        super.applyEntryMode(mode)
    }

    /**
     * Initializes direction after the actor is attached to the scene.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        this.updateDirection()
    }

    /**
     * Recomputes direction and speed when landscape context changes.
     */
    override fun onContextChanged(d: DeltaEvent?) {
        this.updateDirection()
    }

    companion object {
        fun adjustSpeed(context: LandscapeContext, speed: Float): Float {
            val windSpeed = context.windSpeed()
            val factor = WaterLayer.normalize(abs(windSpeed))
            // A normalized factor of 0.5 gives speed / 2.5, and factor 0 returns speed unchanged.
            return speed / (1f + factor * 3f)
        }
    }
}
