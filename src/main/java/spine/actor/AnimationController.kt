/*
 * Abstract base holding a display object and an event signal; subclasses decide how track
 * animations get set.
 */
package spine.actor

import rs.core.event.ActionSignal
import rs.lib.mp.pixi.DisplayObject

abstract class AnimationController(private val body: DisplayObject) {
    val events = ActionSignal()

    abstract fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean, queue:Boolean = false)
}
