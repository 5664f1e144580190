/*
 * Places the cat 100 units left of and 300 units deeper than navigation node 23, facing direction
 * 1, and plays one yawn clip that replaces the current track.
 */
package cat

import app.animal.action.PlayAnimationAction
import spine.actor.SpineActor

class YawnBehavior(actor: SpineActor): CatBehavior(actor) {
    init {
        verbose = true
    }

    override fun onInit() {
        addCommand(PlayAnimationAction("idle/yawns_in_profile", replaceTrack = true))
    }

    override fun onEnter() {
        prepareSpine()

        val node = navGrid.getNode(23).pos.copy()
        display.worldX = node.x - 100f
        display.worldZ = node.y + 300f
        display.direction = 1
        // Kept equal to the display's facing so both agree on direction 1.
        directionIndex = display.direction
        display.isVisible = true
    }

}
