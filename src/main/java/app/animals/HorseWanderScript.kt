package app.animals

import app.animals.MapTargetScript
import app.animals.MapTargetWalk
import app.animal.action.Action
import app.animal.action.MoveAction
import app.walk.MapTarget
import graphics.math.Vec2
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

/**
 * A walk that a [MapTarget] plays on its own actor: it queues its moves on the host, and a
 * looping host (setLooping) asks it for another lap each time the queue runs out.
 */
abstract class MapTargetScript(protected val host: MapTarget) {
    var isPlaying = false
        private set

    /** The moves this walk put on the host's queue, so stop() takes out only its own. */
    private val queued = ArrayList<Action>()

    /** Queues one lap of the walk on the host. */
    protected abstract fun queueLap()

    protected fun queue(action: Action) {
        queued.add(action)
        host.addCommand(action)
    }

    fun play() {
        if (isPlaying) return
        isPlaying = true
        if (host in loopingHosts) {
            // An empty queue asks the host's AI first: while playing, that is the next lap.
            host.injectAI {
                if (isPlaying) {
                    queued.clear()
                    queueLap()
                }
            }
        }
        queueLap()
    }

    /** No more laps: the moves already queued are walked to their end, and play() goes on. */
    fun pause() {
        isPlaying = false
    }

    /** Ends the walk: its moves still queued on the host are dropped. */
    fun stop() {
        pause()
        host.removeCmd { it in queued }
        queued.clear()
    }
}

/**
 * Walks the host's actor along its depth from [startX] to [endX], at walking pace; a looping host
 * walks it back and forth.
 */
class MapTargetWalk(host: MapTarget) : MapTargetScript(host) {
    /** Where the walk begins; by default where the actor stands when the walk is made. */
    var startX = host.actor.worldX
    var endX = startX

    override fun queueLap() {
        val z = host.actor.worldZ
        queue(MoveAction(Vec2(startX, z)).also { it.setWaitCycle(true) })
        queue(MoveAction(Vec2(endX, z)).also { it.setWaitCycle(true) })
    }
}

/** The walkers whose walks go on lap after lap (setLooping(true)). */
private val loopingHosts: MutableSet<MapTarget> =
    java.util.Collections.newSetFromMap(java.util.WeakHashMap<MapTarget, Boolean>())

/** With [value], the walks this walker plays start over each time they end. */
private fun MapTarget.setLooping(value: Boolean) {
    if (value) loopingHosts.add(this) else loopingHosts.remove(this)
}

/** Drops what earlier walks left on this walker: their queued moves and their next-lap AI. */
private fun MapTarget.resetSubScripts() {
    removeCmd()
    if (aiFunction != null) extractAI()
}
