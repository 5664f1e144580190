package parts

import landscape2.LandscapePart
import landscape2.LandscapeReflection
import rs.lib.mp.pixi.DisplayObject

/**
 * The part of a landscape view that water reflects: it sits below the land part, and what is
 * attached to its container is drawn again, mirrored, by a [LandscapeReflection].
 */
class ReflectedPart : LandscapePart("reflected") {

    /** The display object the reflection mirrors: this part's container. */
    val reflectedPart: DisplayObject
        get() = getContainer()

    /** Puts a display object into a [LandscapeReflection] with no offset and scale 1. */
    class Item(target: DisplayObject) : LandscapeReflection.ReflectionItem(target)
}
