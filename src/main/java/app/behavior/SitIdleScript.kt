/*
 * A sitting idle: init queues "sit/start", then between one and ten weighted picks of sit clips,
 * scratching or waiting, and then an EndAction; exit plays "sit/end".
 */
package app.behavior

import app.animal.action.EndAction
import app.layers.RandomUtils
import app.time2.NameHashes
import spine.actor.SpineActor
import kotlin.random.Random

class SitIdleScript(actor: SpineActor) : DogBehavior(actor) {
    override fun onEnter() {
    }

    override fun onExit() {
        playAnimation("sit/end")
    }

    override fun onInit() {
        isAppearOnLoad = false
        playAnimation("sit/start")

        // After each pick there is a 50% chance to stop, so one pick always happens, a second with
        // odds 1/2, and all ten only with odds 1/512.
        for (i in 0 ..< 10) {
            RandomUtils.runWeighted(
                0.6f to { playRandomSit(this) },
                0.1f to { playScratch(this) },
                0.1f to { playIdleWait(this) }
            )
            if (Random.nextFloat() < 0.5f) break
        }

        addCommand(EndAction())
    }

    companion object {
        private fun playRandomSit(script: SitIdleScript) {
            script.playAnimation(checkNotNull(RandomUtils.randomElement(SIT_IDLE_ANIMATIONS)))
        }

        private fun playScratch(script: SitIdleScript) {
            script.playAnimation("idle/scratching_behind_the_ear")
        }

        private fun playIdleWait(script: SitIdleScript) {
            // Random.nextInt(1, 3) gives a wait of 1 or 2.
            script.addCommand(script.DelayCommand(Random.nextInt(1, 3)))
        }

        // "sit/idle_" animations numbered from 1, five in total
        private val SIT_IDLE_ANIMATIONS = NameHashes.frameNames("sit/idle_", 5, 1).toTypedArray()

    }
}
