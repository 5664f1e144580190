/*
 * Event carrying an animation state assigned after construction; reading stateName before
 * assignment throws.
 */
package app.animation3

import app.animation.AnimationState
import rs.core.event.Event

class AnimationController(type: String) : Event(type) {
    lateinit var animationState: AnimationState

    val stateName: String
        get() = animationState.name

    companion object
}
