package duck

import duck.Vessel.Companion.Info
import app.ocean.OceanLifePart
import app.ocean.VesselWakeEffect
import kotlin.math.max
import kotlin.random.Random

/**
 * Duck that attaches a wake effect once it is on stage.
 */
class DuckSpawner(life: OceanLifePart, symbolName: String, info: Info) : Vessel(life, symbolName, info) {
    init {
        motionMode = 2
        soundName = "yolib/duck-08"
        // The scale is never less than 1; duration 25 gives 2.5, which divides sway by 6.25 and
        // halves speed to 0.002.
        val doubleSize = max(info.duration / 10f, 1.0f)
        val denumerator = doubleSize * doubleSize
        swayAmplitude = 0.3f / denumerator
        rotationAmplitude = 0.65f / denumerator
        swayFrequency = 0.005f / doubleSize
        // This overrides the speed above with the sway frequency jittered within ±5%.
        swayFrequency = swayFrequency * (1 + (Random.nextFloat() - 0.5f) * 0.1f)
    }

    /**
     * Creates a wake effect child and positions it behind the duck.
     */
    private fun spawnChild(d: DuckSpawner) {
        val duck = VesselWakeEffect(d)
        d.addChild(duck)
        d.animation = duck
        duck.getTrail().setAlpha(0.75f)
        duck.getTrail().setOffset(-80f, 10f)
        duck.setRateFactor(d.info.duration / 15f)
        // Trail length shrinks as the rate factor grows; width2 of 480 with factor 1 gives 2.
        duck.getTrail().setLength(d.info.width / (duck.getRateFactor() * 240f))
        // Dividing by scale turns the on-screen width into local units, which puts the wake 45% of
        // the width behind the origin.
        duck.setX(-d.getWidth() / d.getScale() * 0.45f)
        duck.setY(0f)
    }

    /**
     * Performs initial attachment and schedules the child spawn.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        // The spawn is posted to the scheduler so the wake is attached after stage setup finishes,
        // not during doStageAdded.
        threadController.post {
            this.spawnChild(this)
        }
    }
}
