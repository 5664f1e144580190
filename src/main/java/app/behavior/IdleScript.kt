/*
 * A one-shot idle. On init a coin flip either plays "walk/start" followed by peeing or shaking off
 * (even weights) or runs a SitIdleScript, and an EndAction is then queued in both cases.
 */
package app.behavior

import app.animal.action.EndAction
import app.layers.RandomUtils
import spine.actor.SpineActor
import kotlin.random.Random

class IdleScript(actor: SpineActor) : DogBehavior(actor) {
    override fun onEnter() {
    }

    override fun onInit() {
        isAppearOnLoad = false
        if (Random.nextFloat() < 0.5f) {
            playWalkAndIdle()
            finishScript()
        } else {
            playShortIdle()
            finishScript()
        }
    }

    private fun finishScript() {
        addCommand(EndAction())
    }

    private fun playShortIdle() {
        playMainIdle()
    }

    private fun playWalkAndIdle() {
        playAnimation("walk/start")
        RandomUtils.runWeighted(
            0.5f to { startPeeing() },
            0.5f to { startShakesOff() }
        )
    }

    private fun playMainIdle() {
        // The nested SitIdleScript is started through runScript, and finishScript queues the
        // EndAction after it.
        runScript(SitIdleScript(spineActor))
    }

    private fun startPeeing() {
        playAnimation("idle/peeing")
    }

    private fun startShakesOff() {
        playAnimation("idle/shakes_off")
    }
}
