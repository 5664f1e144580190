package app.behavior

import app.walk.TargetScriptAnimal
import script.Script
import village.MapLevel

/**
 * Walks the dog to the bench while music is playing.
 */
class BenchApproachGoal(script: DogBehavior) :
    TargetScriptAnimal(script, MapLevel.LevelId.BENCH) {
    init {
        setRadius(34)
        setSpeed(50f)
        setStops(arrayOf(-180f, 100f))
        setFlipped(false)
        // Starts paused, like HumanApproachGoal.
        setPaused(true)
    }

    /**
     * Offered only while a music_play event is present on the scheduler.
     */
    override fun isAvailable(): Boolean {
        return this.script.aiScheduler.hasEvent("music_play")
    }

    override fun createScript(): Script {
        return SitMusicAction(this.script.spineActor)
    }
}
