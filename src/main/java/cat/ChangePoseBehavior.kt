/*
 * One-shot action that moves the cat between poses. It queues the transition animations needed
 * from the current pose to the target pose, followed by a callback that records the new pose. It
 * then finishes immediately, leaving the character to play the queued commands.
 */
package cat

import app.animal.action.Action
import app.animal.action.CallbackAction
import app.animal.action.PlayAnimationAction

class ChangePoseBehavior(private val targetPose: CatPose) : Action() {
    override fun describe(): String = "CatChangePose"

    val cat: Cat
        get() = script().spineActor as Cat

    override fun start() {
        val pose = cat.pose
        if (pose == targetPose) {
            finish()
            return
        }

        val actions = mutableListOf<Action>()
        // Going up from STAND to LIE_BACK queues sit/start, then sit_to_rest, then rest_to_back.
        // From SIT to LIE_REST, only sit_to_rest is queued.
        if (pose < targetPose) {
            if (pose == CatPose.STAND) {
                actions.add(PlayAnimationAction("sit/start"))
            }
            
            if (pose <= CatPose.SIT && targetPose >= CatPose.LIE_REST) {
                actions.add(PlayAnimationAction("lie/rest/sit_to_rest"))
            }
            
            if (pose <= CatPose.LIE_REST && targetPose == CatPose.LIE_BACK) {
                actions.add(PlayAnimationAction("lie/back/rest_to_back"))
            }
        } else if (pose > targetPose) {
            if (pose == CatPose.LIE_BACK && targetPose <= CatPose.LIE_REST) {
                actions.add(PlayAnimationAction("lie/back/back_to_rest"))
            }

            if (pose >= CatPose.LIE_REST && targetPose <= CatPose.SIT) {
                actions.add(PlayAnimationAction("lie/rest/rest_to_sit"))
            }

            if (pose >= CatPose.SIT && targetPose == CatPose.STAND) {
                actions.add(PlayAnimationAction("sit/end"))
            }
        }

        // The pose is recorded only after the animations before it have played. If the queue is
        // cleared midway, cat.pose keeps the old value.
        actions.add(CallbackAction {
            cat.pose = targetPose
        })

        // The actions are inserted at the front of the command queue, ahead of anything already
        // queued, so the pose change happens before the next planned step.
        character.commands.addAll(0, actions)
        finish()
    }
}
