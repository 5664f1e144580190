package landscape

import landscape2.Landscape
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A landscape part that hosts actors: its container is the root the actors are added to.
 */
open class ActorLandscapePart(landscape: Landscape, path: String?) : LandscapePart(landscape, path) {

    /**
     * The container the actors of this part live in.
     */
    fun getRoot(): DisplayObjectContainer = getContainer()
}
