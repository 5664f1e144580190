/*
 * Plays one given animation as a whole scene. onStart queues it, prepares the Spine object, hides
 * the actor and hands over to the base class. For "sleigh/idle" the head varies at random, and two
 * head clips are weighted 7–14 against 1 for the rest.
 */
package app.grandpa

import app.animal.action.PlayAnimationAction
import app.character.AnimationNames
import spine.actor.SpineActor
import app.layers.RandomUtils
import app.village.HumanSpineController

class GrandpaSingleAnimation(actor: SpineActor, animation: String, dayMeters: Int) :
    BaseScene("grandpa_single_animation", actor, dayMeters) {

    private val animationNames = arrayOf(
        "sleigh/idle",
    )
    private val animationName: String = animation


    /**
     * Deliberately empty: the single command queued in onStart is all this scene does.
     */
    override fun onInit() {
    }

    override fun onStart() {
        addCommand(PlayAnimationAction(animationName, false, true))
        // Only the sleigh idle clip gets the random forward head variation.
        if (animationName == animationNames[0]) {
            setHeadVariation(
                    HumanSpineController.HeadVariation.RANDOM_FORWARD
            )
        }
        prepareSpine()
        actor.setVisible(false)
        super.onStart()
    }

    /**
     * For sleigh idle, AnimationNames.names[1] and "head" draw a weight between 7 and 14, and
     * every other head clip weighs 1. Other animations use the base weights.
     */
    override fun getHeadAnimWeight(headAnim: String): Float {
        if (animationName != animationNames[0]) return super.getHeadAnimWeight(headAnim)
        return when {
            headAnim == AnimationNames.names[1] || headAnim == "head" -> RandomUtils.randomFloat(
                    7f, 14f)
            else -> 1.0f
        }
    }

    companion object
}
