/*
 * Stages a bench nap between a scene actor (A) and a dancer (B). B's first turn queues the start
 * clip and a run of idle loops, and its second turn queues the wake clip and sets wokeUp. A waits
 * on cues until a later turn sees wokeUp and finishes. reset clears the depth that A was given.
 */
package renlatec

import app.animal.action.PlayAnimationAction
import app.animal.action.FinishAction
import app.village.ScriptBase2
import random.RandomSource
import grandma.DanceScriptBase
import app.grandpa.BaseScene
import renlatec.TwoActorScript.StartState

class BenchSleepScript(a: ScriptBase2, b: ScriptBase2, startNow: StartState)
    : TwoActorScript(a, b, startNow) {

    private var sleepStarted = false
    private var wokeUp = false

    override fun reset() {
        actorA.actor.pseudoZ = Float.NaN
    }

    override fun thinkingA(s: ScriptBase2) {
        require(s is BaseScene)
        s.enqueueCallback {
            s.actor.pseudoZ = actorB.spineActor.worldZ + 1
        }
        if (wokeUp)
            s.addCommand(FinishAction())
        else
            s.addCommand(s.WaitForCue())
    }

    override fun thinkingB(s: ScriptBase2) {
        require(s is DanceScriptBase)
        if (sleepStarted) {
            s.addCommand(PlayAnimationAction("bench/sleep_finish"))
            s.addCommand(FinishAction())
            wokeUp = true
        } else {
            s.addCommand(PlayAnimationAction("bench/sleep_start"))
            // The range is inclusive, so this queues one more idle clip than the number drawn.
            for (i in 0..RandomSource.Default.nextInt(5, 7))
                s.addCommand(PlayAnimationAction("bench/sleep_idle"))
            sleepStarted = true
        }
    }
}
