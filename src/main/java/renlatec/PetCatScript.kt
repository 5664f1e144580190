/*
 * Runs a two-pet scene between a cat (A) and a dancer on the bench (B), with both started at once.
 * Each A turn spends one pet. The turn that spends the last pet queues the end clip and a script
 * that detaches the cat. The turn after that finishes and sets ended, so B's next turn finishes
 * too. Only B clears firstTime, so A replays its intro unless B has had its first turn in between.
 */
package renlatec

import app.animal.action.BarrierAction
import app.animal.action.FinishAction
import app.animal.action.PlaySoundAction
import app.animal.action.WaitAction
import app.village.ScriptBase2
import cat.CatProfileBehavior
import grandma.DanceScriptBase
import renlatec.TwoActorScript.StartState
import script.Script

class PetCatScript(a: ScriptBase2, b: ScriptBase2) : TwoActorScript(a, b, StartState.BOTH) {
    private var remainingPets = 2
    private var firstTime = true
    private var ended = false

    // Called once when the script finishes
    override fun reset() {
        check(actorA is CatProfileBehavior)
        if (actorA.isCatHidden()) {
            actorA.detachCatFromSlot()
        }

        check(actorB is DanceScriptBase)

        actorB.actor.pseudoZ = Float.NaN
    }

    override fun thinkingA(s: ScriptBase2) {
        require(s is CatProfileBehavior)
        // With two pets, the first and second turns go from 2 to 1 and from 1 to 0 and queue pets;
        // the third turn sees 0 and finishes.
        if (remainingPets == 0) {
            s.setState(FinishAction())
            ended = true
            return
        } else {
            remainingPets--
        }

        if (firstTime) {
            s.attachCatToSlot()
            s.addCommand(BarrierAction())
            s.playCue("scene/grandma_pet/call_cat")
            s.addCommand(BarrierAction())
            s.addCommand(
                PlaySoundAction("core/cat-01").apply {
                    delay = 500
                    volume = 0.1f
                }
            )
            s.playAnimation("scene/grandma_pet/start")
        }

        s.addCommand(BarrierAction())
        s.addCommand(
            PlaySoundAction("village/cat_purr_long.ogg").apply {
                delay = 500
            }
        )
        s.playAnimation("scene/grandma_pet/pet_cat")

        if (remainingPets == 0) {
            s.addCommand(BarrierAction())
            s.playAnimation("scene/grandma_pet/end")
            s.afterCue(object : Script() {
                override fun doStart() {
                    s.detachCatFromSlot()
                    val b = s.spineActor
                    b.screenX -= CatProfileBehavior.slotOffset().getPosition()[0]*b.screenScale
                    s.addCommand(WaitAction(0))
                    finish()
                }

            })
        }
    }

    override fun thinkingB(s: ScriptBase2) {
        if (s !is DanceScriptBase) check(false)

        if (ended) { s.setState(FinishAction());return }

        if (firstTime) {
            // B's depth is set to the second coordinate of node 34 plus 64; reset sets it back to
            // NaN.
            val posZ = s.navGrid.getNode(34).pos.values[1]
            s.actor.pseudoZ = posZ + 65f - 1

            s.addCommand(BarrierAction())
            s.playAnimation("bench/cat_scene/call_cat")

            s.addCommand(BarrierAction())
            s.playAnimation("bench/cat_scene/start")

            firstTime = false
        }

        s.addCommand(BarrierAction())
        s.playAnimation("bench/cat_scene/pet_cat")

        // Only A lowers remainingPets, so B queues the end clip only if A's turn for the last pet
        // ran first. In that case each side queues two barriers this round, just as each queues
        // three on the first round.
        if (remainingPets == 0) {
            s.addCommand(BarrierAction())
            s.playAnimation("bench/cat_scene/end")
        }

    }
}
