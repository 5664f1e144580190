/*
 * Sets the cat up for the tree scene in which it catches a bird. It places the cat 120 units left
 * of navigation node 8, facing direction 2, makes it visible and plays the catch clip partway in.
 * Reaching into the track entry here lets the clip's start time be moved directly.
 */
package cat

import spine.actor.AnimationData
import spine.actor.SpineActor

class TreeCatchBirdBehavior(actor: SpineActor): CatBehavior(actor) {
    init {
        verbose = true
    }

    override fun onInit() {
    }

    override fun onEnter() {
        prepareSpine()

        val mailPosition = navGrid.getNode(8).pos.copy()
        display.worldX = mailPosition.x - 120f
        display.worldZ = mailPosition.y
        display.direction = 2
        directionIndex = 2

        this@TreeCatchBirdBehavior.display.isVisible = true
        val trackEntry = checkNotNull(
            this@TreeCatchBirdBehavior.playTrack(0, AnimationData("scene/tree/up_catch_bird", false, false))
        )
        // start at frame 120, 30 frames per second
        trackEntry.trackTime = 120 / 30f
    }

}
