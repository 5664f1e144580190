package animation

import rs.core.event.Event

/**
 * Sent by an armature's player: the animation's name and how many loops it has played; an event
 * as the listeners of "loopComplete" take it.
 */
class AnimationEvent(val animationName: String?, val loopCount: Int) : Event()
