/*
 * Runs one petting round between a dog (A) and the given human (B), with both started at once. B's
 * first turn spends the single pet and queues a barrier and the pet clip. Its next turn finishes
 * and sets ended, and A's following turn sees that flag and finishes too.
 */
package renlatec

import app.animal.action.PlayAnimationAction
import app.animal.action.BarrierAction
import app.animal.action.FinishAction
import app.animal.action.WaitAction
import app.behavior.DogBehavior
import app.village.Character
import app.village.ScriptBase2
import grandma.DanceScriptBase
import app.grandpa.BaseScene
import renlatec.TwoActorScript.StartState

class DogPetScript(a: ScriptBase2, b: ScriptBase2, private val human: Character)
    : TwoActorScript(a, b, StartState.BOTH) {
    private var remainingPets = 1
    private var ended = false

    override fun thinkingA(s: ScriptBase2) {
        require(s is DogBehavior)

        if (ended) { s.setState(FinishAction()) ; return }

        s.addCommand(BarrierAction())
        s.addCommand(s.SausageAction(true))
        // Clip 16 is used for the grandpa and clip 17 for any other human.
        s.addCommand(s.AnimationAction(if(human == Character.GRANDPA) 16 else 17 ))
        s.addCommand(s.AnimationAction(18))
        s.addCommand(WaitAction(1000))
    }

    override fun thinkingB(s: ScriptBase2) {
        if (remainingPets == 0) {
            s.setState(FinishAction())
            ended = true
        } else {
            remainingPets--

            s.addCommand(BarrierAction())
            // Both branches queue the same clip and differ only in the controller type they check.
            // Any other character gets only the barrier.
            if (human == Character.GRANDPA) {
                check(s is BaseScene)
                s.addCommand(PlayAnimationAction("bench/pet_dog"))
            } else if (human == Character.GRANDMA) {
                check(s is DanceScriptBase)
                s.addCommand(PlayAnimationAction("bench/pet_dog"))
            }
        }
    }
}
