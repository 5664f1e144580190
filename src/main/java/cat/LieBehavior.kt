/*
 * Plays a lying-down idle made of a random number of rounds. Each round goes to either the rest
 * pose or the on-back pose and plays that pose's clips, then an end action closes the behaviour.
 */
package cat

import app.animal.action.EndAction
import app.layers.RandomUtils
import app.time2.NameHashes
import kotlin.random.Random
import spine.actor.SpineActor

class LieBehavior(actor: SpineActor): CatBehavior(actor) {
    companion object {
        private val restIdleNames = NameHashes.frameNames("lie/rest/idle_", 4, 1).toTypedArray()
    }

    override fun onEnter() {
        isAppearOnLoad = false
    }

    override fun onInit() {
        // Capped at 10 rounds; after each round there is an 80% chance to stop, so most runs have
        // one round.
        for (i in 0 until 10) {
            // Weights are 0.5 for resting and 0.2 for lying on the back.
            RandomUtils.runWeighted(
                0.5f to ::addRest,
                0.2f to ::addBack
            )

            if (Random.nextFloat() < 0.8f)
                break
        }
        addCommand(EndAction())
    }

    private fun addBack() {
        addCommand(ChangePoseBehavior(CatPose.LIE_BACK))
        for (i in 0 until 10) {
            playAskingScratch()
            // Stops with 50% odds after each scratch, up to 10 scratches.
            if (Random.nextFloat() > 0.5f) {
                break
            }
        }
    }

    private fun playAskingScratch() {
        playAnimation("lie/back/asking_scratch")
    }

    private fun addRest() {
        addCommand(ChangePoseBehavior(CatPose.LIE_REST))
        playRestIdles()
    }

    private fun playRestIdles() {
        for (i in 0 until 10) {
            // Throws if the random pick returns null.
            playAnimation(checkNotNull(RandomUtils.randomElement(restIdleNames)))
            if (Random.nextFloat() < 0.8f)
                break
        }
    }
}
