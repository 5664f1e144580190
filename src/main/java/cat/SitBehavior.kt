/*
 * Plays a sitting idle and then returns the cat to the pose it had when entering. onEnter records
 * that pose and queues everything: a random run of rounds, each sitting down and then playing
 * idles or a front or back lick. It then restores the pose and ends. onExit sets the recorded pose
 * again.
 */
package cat

import app.animal.action.EndAction
import app.layers.RandomUtils
import app.time2.NameHashes
import kotlin.random.Random
import spine.actor.SpineActor

class SitBehavior(actor: SpineActor): CatBehavior(actor) {
    companion object {
        private val sitIdleNames = NameHashes.frameNames("sit/idle_", 5, 1).toTypedArray()
        private val tracksPrefix = "sit/tracks"
        private val headTrack = "${tracksPrefix}/head"
        private val tailTrack = "${tracksPrefix}/tail"
    }
    /**
     * Set in onEnter; onExit before onEnter throws UninitializedPropertyAccessException.
     */
    private lateinit var startPose: CatPose

    private fun addSitIdle() {
        for (i in 0 until 10) {
            val name = checkNotNull(RandomUtils.randomElement(sitIdleNames))
            playAnimation(name)
            // Waits between 0 and just under 5000 ms after each idle clip.
            waitTime((5000L * Random.nextFloat()).toLong())
            if (Random.nextFloat() < 0.5f) {
                break
            }
        }
    }

    private fun addSitLickBack() {
        playAnimation("sit/lick_back_start")
        for (i in 0 until 10) {
            playAnimation("sit/lick_back_loop")
            if (Random.nextFloat() < 0.8f) {
                break
            }
        }
        // Even odds of falling over and standing up, or finishing the lick normally.
        if (Random.nextFloat() < 0.5f) {
            playAnimation("sit/lick_back_fall")
            enqueueCallback {
                gameContext.catActor.pose = CatPose.STAND
            }
        } else {
            playAnimation("sit/lick_back_end")
        }
    }

    private fun addSitLickFront() {
        playAnimation("sit/lick_front_start")
        for (i in 0 until 10) {
            playAnimation("sit/lick_front_loop")
            if (Random.nextFloat() < 0.8f) {
                break
            }
        }
        playAnimation("sit/lick_front_end")
    }

    /**
     * Nothing to do here; all the work is queued in onEnter.
     */
    override fun onInit() {
    }

    override fun onExit() {
        gameContext.catActor.pose = startPose
    }

    override fun onEnter() {
        isAppearOnLoad = false

        startPose = gameContext.catActor.pose

        for (i in 0 until 10) {
            // SIT is asked for at the start of each round, so a round that follows a lick-back
            // fall, which sets STAND, sits down again first.
            addCommand(ChangePoseBehavior(CatPose.SIT))
            // 0.5 default sit, 0.1 lick front/back
            RandomUtils.runWeighted(
                0.5f to ::addSitIdle,
                0.1f to ::addSitLickFront,
                0.1f to ::addSitLickBack
            )
            // 80% chance to stop after each round, capped at 10 rounds.
            if (Random.nextFloat() < 0.8f) {
                break
            }
        }
        // Returns to the pose recorded on entry before ending, whether it was standing, sitting or
        // lying.
        addCommand(ChangePoseBehavior(startPose))
        addCommand(EndAction())
    }
}
