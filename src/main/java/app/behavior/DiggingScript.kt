/*
 * On enter it queues "idle/digs" and then a WaitAction of Random.nextInt(1000), from 0 to 999; on
 * init it stops track 1 and makes the actor visible.
 */
package app.behavior

import app.animal.action.PlayAnimationAction
import app.animal.action.WaitAction
import spine.actor.SpineActor
import kotlin.random.Random

class DiggingScript(actor: SpineActor) : DogBehavior(actor) {

    override fun onEnter() {
        addCommand(PlayAnimationAction("idle/digs", true))
        addCommand(WaitAction(Random.nextInt(1000)))
    }

    override fun onInit() {
        stopTrack(1)
        this.actor.setVisible(true)
    }
}
