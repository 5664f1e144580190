/*
 * Plays grandma's milk bowl animation for a mode of "take_out" or "take_in". doStart turns on the
 * shared MilkBowlController, makes sure a bowl exists and queues the done, spawn, animation and
 * end commands. doFinish turns the controller off again. The animation action places the actor by
 * the bowl and shows or removes the bowl on spine events. It also switches pseudoZ on only during
 * part of each animation loop.
 */
package grandma

import app.animal.action.Action
import app.animal.action.CompleteTask
import app.animal.action.DoneAction
import app.animal.action.EndAction
import app.village.HumanSpineController
import app.village.MilkBowlController
import app.village.WinterLandscape
import rs.core.print
import spine.actor.SpineActor

class GrandmaMilkBowlServe(val mode: String, actor: SpineActor) : DanceScriptBase("grandma_milk_bowl_serve", actor, 0) {
    /**
     * Read from gameContext.treeController on every access.
     */
    private val milkBowlState: MilkBowlController
        get() = gameContext.treeController

    override fun onInit() {
    }

    override fun doFinish() {
        print("ScriptGrandmaMilkBowlServe.doFinish()")
        milkBowlState.setEnabled(false)
    }

    override fun doStart() {
        // Throws if the controller is already on, so two serves cannot overlap.
        check(!milkBowlState.isEnabled())
        milkBowlState.setEnabled(true)
        print("ScriptGrandmaMilkBowlServe.doStart()")
        milkBowlState.ensureBowl()
        addCommand(DoneAction())
        addCommand(SpawnTask())
        addCommand(GrandmaMilkBowlServeAnimation())
        addCommand(EndAction())
    }

    inner class GrandmaMilkBowlServeAnimation : Action() {
        private val animationName = "home_milk_bowl_${mode}"

        override fun describe(): String {
            return animationName
        }

        override fun update(f: Float) {
            val entry = spineActor.firstTrackEntry
            // Example: trackTime 5.2 with duration 4 gives ratio 1.3, so bmod is 0.3.
            val ratio = entry.trackTime / entry.trackDuration
            val bmod = ratio % 1f
            // At bmod 0.5, take_in is inside its 0.4 to 0.8 window and gets the landscape pseudoZ.
            // Take_out starts at 0.6, so it is still outside its window and gets NaN.
            if (bmod > (if (mode == "take_out") 0.6f else 0.4f) && bmod < 0.8) {
                if (actor.pseudoZ.isNaN()) {
                    actor.pseudoZ = WinterLandscape.getMilkBowlPseudoZ()
                }
            } else if (!actor.pseudoZ.isNaN()) {
                actor.pseudoZ = Float.NaN
            }
        }

        override fun start() {
            directionIndex = 2
            actor.worldX = 0f
            actor.worldZ = WinterLandscape.getMilkBowlZ() + 1f
            actor.isVisible = true
            val trackEntry = checkNotNull(playAnimation(0, "bowl_milk/${mode}", false, false))
            // Callback type 3 completes the task. For type 5, "on" during take_out shows the bowl,
            // and "off" during take_in sets the milk attachment and removes the bowl.
            trackEntry.setListener { _, i, _, eventName ->
                when (i) {
                    3 -> setState(CompleteTask())
                    5 -> {
                        if (mode == "take_out" && eventName == "on") {
                            gameContext.treeController.showBowl()
                        }
                        if (mode == "take_in" && eventName == "off") {
                            spineActor.spineObject.setAttachment("milk", "milk")
                            gameContext.treeController.removeBowl()
                        }
                    }
                }
            }
            // The door controller plays grandma/<mode> and then idle, both at this script's speed
            // scale.
            gameContext.doorController.playAnimation("grandma/${mode}", speedScale)
            gameContext.doorController.playAnimation("idle", speedScale, true)
        }
    }

    companion object GrandmaMilkBowlServeCompanion
}
