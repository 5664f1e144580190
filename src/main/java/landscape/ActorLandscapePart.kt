package landscape

import landscape2.Landscape
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A landscape part that hosts actors: its container is the root the actors are added to, and
 * parts added to it become its children.
 */
open class ActorLandscapePart(landscape: Landscape, path: String?) : LandscapePart(landscape, path) {

    /**
     * Adds [part] as a child part and returns it, so a caller can keep it in one expression.
     */
    fun <T : LandscapePart> add(part: T): T {
        addChild(part)
        return part
    }

    /**
     * The container the actors of this part live in.
     */
    fun getRoot(): DisplayObjectContainer = getContainer()
}
