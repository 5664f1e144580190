package app.animation

/** A named state of an animation, as an animation event reports it (e.g. "walk", "idle"). */
class AnimationState(val name: String) {
    override fun toString(): String = name
}
