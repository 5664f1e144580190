/*
 * Configures a small duck vessel. Step counts under 100 get motion mode 3 with reflection and
 * duration-based sway, and larger ones get mode 4 without reflection. Each context change sets vx
 * from the base velocity plus a wind term.
 */
package duck

import duck.Vessel.Companion.Info
import app.ocean.OceanLifePart
import graphics.math.CurveMath
import rs.core.event.DeltaEvent
import kotlin.random.Random

open class SmallDuck(life: OceanLifePart, symbolName: String, info: Info) : Vessel(life, symbolName, info) {
    init {
        if (info.steps < 100) {
            motionMode = 3
            reflectionEnabled = true
            val duration = info.duration
            val k = CurveMath.clamp(duration / 14f, 1.0f, 1.6f)
            val denumerator = k * k
            swayAmplitude = 0.2f / denumerator
            rotationAmplitude = 0.7f / denumerator
            swayFrequency = 0.003f / k
            swayFrequency = swayFrequency * (1 + (Random.nextFloat() - 0.5f) * 0.1f)
        } else {
            motionMode = 4
            reflectionEnabled = false
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val size = info.steps
    }

    override fun onContextChanged(d: DeltaEvent?) {
        val rain = context.windSpeed() * 3.6f
        // The factors multiply to about 1.08, so wind 2 adds about 2.16 to velocity, keeping the
        // wind's sign.
        vx = velocity + rain * 1.5000001f * 0.2f
    }
}
