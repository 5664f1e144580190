/*
 * While a music_play event is present, the sitting dog howls after a random delay of 0 to 5000 ms;
 * once there is none, it stands up and the behavior ends. Head movement is disabled when it
 * starts.
 */
package app.behavior

import spine.actor.SpineActor
import app.animal.action.EndAction
import random.RandomUtil
class SitMusicAction(dogActor: SpineActor): DogBehavior(dogActor) {
    init {
        isAppearOnLoad = false
    }

    override fun onInit() {
        if (eventBus.hasEvent("music_play")) {
            waitTime(RandomUtil.nextLong(lazyKey, LongRange(0L, 5000L)))
            addCommand(HowlAction(0))
        }
        else {
            playAnimation("sit/end")
            addCommand(EndAction())
        }
    }

    override fun onStart() {
        playAnimation("sit/start")
        addCommand(AllowHeadAction(false))
    }
}
