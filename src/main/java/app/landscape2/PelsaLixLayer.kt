/*
 * On shallow attach, finds the ground container under frontLand_mc, builds an egg actor for egg
 * type 2, places, scales and rotates it, and inserts it into that ground.
 */
package app.landscape2

import app.pelsalix.EggActor
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class PelsaLixLayer : LandscapePart() {
    override fun onDetach() {
    }

    override fun onAttachShallow() {
        val eh = context2.pelsaLix
        val viewScale = viewScale
        // A null or non-container result makes this cast throw, so the front land ground must
        // already be under container when this layer attaches.
        val ground = DisplayUtil.findChildByPath(container, "frontLand_mc/ground_mc") as DisplayObjectContainer
        val eggType = 2
        val egg = eh.getEgg(eggType)
        val actor = EggActor(egg, view)
        actor.placeInContainer(ground, 663.7f, 451.34998f)
        actor.setScale(viewScale * .65f)
        actor.setRotation(0f)
        actor.distanceMeters = 200f
        // Index 0 puts the egg first among the ground's children.
        ground.addChildAt(actor, 0)
    }
}
