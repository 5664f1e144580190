package renlatec

import app.animal.action.CompleteTask
import app.animal.action.RunScriptCommand
import app.village.ScriptBase2
import rs.core.event.ObjectEventListener
import script.Script

/**
 * Pairs two actors under one shared script; each actor runs its own thinking callback until
 * finish() tears both down once.
 */
abstract class TwoActorScript(val actorA: ScriptBase2, val actorB: ScriptBase2, private val startNow: StartState) {

    enum class StartState { BOTH, A, B, NONE }

    private var finished = false
    private var started = false

    val isFinished: Boolean get() = finished

    protected open fun reset() {}

    fun finish() {
        // finish() must run exactly once; the event subscriptions guard with !finished so a second
        // event does not trip this check.
        check(!finished)
        finished = true
        reset()
        // Only an actor whose AI is still this script's callback is cleared, so an actor already
        // handed to other AI keeps it.
        if (actorA.extractAI(this::thinkingA)) {
            actorA.tags.remove(actorB)
            actorA.removeCmd()
            if (actorA.active) {
                actorA.setState(CompleteTask())
            }
        }
        if (actorB.extractAI(this::thinkingB)) {
            actorB.tags.remove(actorA)
            actorB.removeCmd()
            if (actorB.active) {
                actorB.setState(CompleteTask())
            }
        }
    }

    /**
     * Tags are wiped and then each actor is tagged with the other, so any earlier pairing is
     * dropped before this one starts.
     */
    fun start() {
        // A paired script starts once; a second start (its owner and the pairing both starting
        // it) does nothing.
        if (started) return
        started = true
        actorA.tags.clear()
        actorB.tags.clear()
        actorA.tags.add(actorB)
        actorB.tags.add(actorA)

        actorA.injectAI(this::thinkingA)
        actorB.injectAI(this::thinkingB)

        actorA.events.addListener(ObjectEventListener<Any?> {
            if (!finished)
                finish()
        })
        actorB.events.addListener(ObjectEventListener<Any?> {
            if (!finished)
                finish()
        })

        // Actors named here get their AI cleared and a fresh state at once; the rest wait for
        // their own turn to call thinking.
        when (startNow) {
            StartState.BOTH -> {
                actorA.removeCmd()
                actorB.removeCmd()
                actorA.setState(CompleteTask())
                actorB.setState(CompleteTask())
            }
            StartState.A -> {
                actorA.removeCmd()
                actorA.setState(CompleteTask())
            }
            StartState.B -> {
                actorB.removeCmd()
                actorB.setState(CompleteTask())
            }
            StartState.NONE -> {}
        }
    }

    abstract fun thinkingA(s: ScriptBase2)

    abstract fun thinkingB(s: ScriptBase2)
}

/** Queues the scene cue clip [name], a clip that the paired actors play in step, on this actor. */
fun ScriptBase2.playCue(name: String) = playAnimation(name)

/** Runs [script] as this actor's next command, once the cues queued before it have played. */
fun ScriptBase2.afterCue(script: Script) {
    addCommand(RunScriptCommand(script, null))
}
