/*
 * Plays a paired bench wake-up in which A runs four reaction clips and a finish clip, and B runs
 * four bench clips. Every clip is followed by a barrier, so each side queues five barriers before
 * it finishes. B is drawn one depth unit past A until reset clears its pseudoZ.
 */
package renlatec

import app.animal.action.PlayAnimationAction
import app.animal.action.BarrierAction
import app.animal.action.FinishAction
import app.village.ScriptBase2
import grandma.DanceScriptBase
import app.grandpa.BaseScene
import app.grandpa.GrandpaBench
import grandma.GrandmaBench
import renlatec.TwoActorScript.StartState

class BenchWakeScript(a: ScriptBase2, b: ScriptBase2, startNow: StartState)
    : TwoActorScript(a, b, startNow) {

    override fun reset() {
        actorB.actor.pseudoZ = Float.NaN
    }

    override fun thinkingA(s: ScriptBase2) {
        require(s is BaseScene)

        for (i in 0..3) {
            s.addCommand(PlayAnimationAction(GrandpaBench.sleepReactionAnims[i]))
            s.addCommand(BarrierAction())
        }

        s.addCommand(PlayAnimationAction("bench/bench_sleep_finish"))
        s.addCommand(BarrierAction())
        s.addCommand(FinishAction())
    }

    override fun thinkingB(s: ScriptBase2) {
        s.enqueueCallback {
            s.actor.pseudoZ = actorA.spineActor.worldZ + 1
        }

        require(s is DanceScriptBase)
        for (i in 0..3) {
            s.addCommand(PlayAnimationAction(GrandmaBench.benchAnimations[i]))
            s.addCommand(BarrierAction())
        }

        // This extra barrier brings B's count to five, matching A, which adds one after its finish
        // clip.
        s.addCommand(BarrierAction())
        s.addCommand(FinishAction())
    }
}
