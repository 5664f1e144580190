/*
 * Picks a random follow-up for the cat after an action. Depending on its start pose and a coin
 * flip, the cat stays standing and idles, returns to its start pose, or hands off to SitBehavior
 * or LieBehavior. onEnter records the pose and may queue standing idles or a sit-or-lie script;
 * onInit then flips between going back to the start pose and choosing sit or lie.
 */
package cat

import app.animal.action.EndAction
import app.layers.RandomUtils
import kotlin.random.Random
import spine.actor.SpineActor

class SitRandomBehavior(actor: SpineActor): CatBehavior(actor) {
    companion object {
    }

    /**
     * When true, a standing cat may stay on its feet in onEnter; FishingBehavior turns this off so
     * the cat goes on to sit or lie.
     */
    private var randomisePose = true

    private lateinit var startPose: CatPose

    override fun onInit() {
        // return to the start pose, or sit or lie
        if (Random.nextFloat() < 0.5f) {
            playStartPose()
        } else {
            randomiseSitOrLie()
        }
    }

    private fun addLookFace() {
        playAnimation("walk/tracks/look_face")
    }

    private fun playStartPose() {
        addCommand(ChangePoseBehavior(startPose))
        addCommand(EndAction())
    }

    private fun randomiseSitOrLie() {
        // Sitting and lying have equal weight; each adds the matching behaviour as a script.
        RandomUtils.runWeighted(
            0.5f to ::randomiseSit,
            0.5f to ::randomiseLie
        )
    }

    private fun addSniff() {
        for (i in 0 until 10) {
            playAnimation("walk/tracks/sniff")
            // With a 99% stop chance this almost always sniffs once.
            if (Random.nextFloat() < 0.99f) {
                break
            }
        }
    }

    private fun queueIdleActions() {
        repeat(10) {
            // Four idle kinds with equal weight 0.2; after each pick there is an 80% chance to
            // stop, up to 10 picks.
            RandomUtils.runWeighted(
                0.2f to ::addIdle,
                0.2f to ::addLookFace,
                0.2f to ::addLookAround,
                0.2f to ::addSniff
            )
            if (Random.nextFloat() < 0.8f) {
                return
            }
        }
    }

    private fun randomiseLie() {
        addScript(LieBehavior(spineActor))
    }

    private fun randomiseSit() {
        addScript(SitBehavior(spineActor))
    }

    fun setRandomisePose(randomise: Boolean) {
        this.randomisePose = randomise
    }

    private fun addIdle() {
        for (i in 0 until 10) {
            playAnimation("walk/tracks/tail")
            // 90% chance to stop after each tail clip, capped at 10.
            if (Random.nextFloat() < 0.9f) {
                return
            }
        }
    }

    private fun addLookAround() {
        playAnimation("walk/tracks/look_around")
    }

    override fun onEnter() {
        isAppearOnLoad = false

        startPose = gameContext.catActor.pose

        // A standing cat with randomising on gets standing idles half the time and never a sit or
        // lie script from onEnter; any other start pose falls through to sit or lie.
        if (randomisePose) {
            val pose = startPose
            if (pose == CatPose.STAND) {
                if (Random.nextFloat() < 0.5f) {
                    queueIdleActions()
                }
                return
            }
        }

        randomiseSitOrLie()
    }
}
