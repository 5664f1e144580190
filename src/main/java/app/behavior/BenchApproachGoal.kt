/*
 * A bench goal that is enabled only while the event bus holds "music_play"; its task is a
 * SitMusicAction on the script's spine actor, with radius 34, speed 50 and stops at -180 and 100.
 */
package app.behavior

import app.animal.TargetScriptAnimal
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
        stops = arrayOf(-180f, 100f)
        flipped = false
        paused = true
    }

    override fun checkEnabled(): Boolean {
        return this.script.eventBus.hasEvent("music_play")
    }

    override fun createTask(): Script {
        return SitMusicAction(this.script.spineActor)
    }
}
