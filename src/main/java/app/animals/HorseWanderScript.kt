package app.animals

import maptarget.MapTargetScript
import maptarget.MapTargetWalk
import spine.actor.SpineActor

class HorseWanderScript(actor: SpineActor) : HorseAnimationBase(actor) {
    private var char1: MapTargetWalk? = null
    private var script:  MapTargetScript? = null

    override fun onDispose() {
        // Dispose stops both sub-scripts, but onStop only pauses them so they can resume.
        script?.stop()
        char1?.stop()
    }

    override fun onStop() {
        script?.pause()
        this.char1?.pause()
    }

    init {
        setLooping(true)
    }

    override fun onStart() {
        resetSubScripts()
        var char2 = MapTargetWalk(this)
        // The walk starts 400 units left of its default start and ends at x = 1200.
        char2.startX -= 400f
        char2.endX = 1200f
        this.script = char2
        char2.play()
    }
}
