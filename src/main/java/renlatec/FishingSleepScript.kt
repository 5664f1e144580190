/*
 * Ends a fishing nap in which a scene actor (B) catches a cat (A), with both started at once.
 * After a barrier the cat plays the busted cue, turns round and stands. It then runs 200 units
 * left, walks to the tree target point and sits. B plays a finish clip and a busted clip chosen by
 * season. In a callback B then consumes the fishing_sleep event and sets a random head.
 */
package renlatec

import app.animal.action.BarrierAction
import app.animal.action.FinishAction
import app.animal.action.MoveAction
import app.animal.action.SetModeCommand
import app.village.HumanSpineController
import app.village.ScriptBase2
import cat.Cat
import cat.CatBehavior
import cat.CatPose
import cat.ChangePoseBehavior
import cat.FishingBehavior
import cat.TreeScript
import app.grandpa.BaseScene
import graphics.math.Vec2
import util.DirectionUtil
import renlatec.TwoActorScript.StartState

class FishingSleepScript(a: ScriptBase2, b: ScriptBase2) : TwoActorScript(a, b, StartState.BOTH) {

    override fun thinkingA(s: ScriptBase2) {
        require(s is FishingBehavior)

        val d = s.spineActor as Cat

        s.addCommand(BarrierAction())
        s.playCue("scene/fisher/fishing_busted")

        s.enqueueCallback {
            s.directionIndex = DirectionUtil.reverse(s.directionIndex)
            d.pose = CatPose.STAND
        }

        s.addCommand(SetModeCommand("run"))
        s.addCommand(MoveAction(
            Vec2(s.spineActor.worldX - 200f, s.spineActor.worldZ)).apply {
            setRun(true)
        })
        s.addCommand(SetModeCommand("walk"))
        s.addCommand(MoveAction(TreeScript(s as CatBehavior).getTargetPoint(s)).apply {
            setWalk(true)
        })

        s.addCommand(ChangePoseBehavior(CatPose.SIT))
        s.addCommand(FinishAction())
    }

    override fun thinkingB(s: ScriptBase2) {
        if (s !is BaseScene) check(false)

        // Only a season id of exactly "winter" picks the winter clip paths; every other season
        // uses the default ones.
        val b = s.villageLandscape.context.getSeasonInfo().getSeasonId() == "winter"

        s.addCommand(BarrierAction())
        s.removeCmd()
        s.playAnimation(if(b)"winter_fishing/sleep/finish" else "fishing_sleep_end")
        s.playAnimation(if(b) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted")

        s.enqueueCallback {
            s.eventBus.consume("fishing_sleep")
            (s as HumanSpineController).setHeadVariation(HumanSpineController.HeadVariation.RANDOM)
        }

        s.setState(FinishAction())
    }
}
