/*
 * Keeps the dog sitting: onStart plays the default sit pose and each onInit queues a howl followed
 * by a random pause bounded by 1000 ms.
 */
package app.behavior

import spine.actor.SpineActor
import app.animal.action.PlayAnimationAction
import app.animal.action.WaitAction
import random.RandomSource

class SitIdleAction(dogActor: SpineActor): DogBehavior(dogActor) {
    override fun onInit() {
        addCommand(HowlAction(0))
        addCommand(WaitAction(RandomSource.shared.nextInt(1000)))
    }

    override fun onStart() {
        prepareSpine()
        addCommand(PlayAnimationAction("sit/default"))
    }
}
