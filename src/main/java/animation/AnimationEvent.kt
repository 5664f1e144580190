package animation

/**
 * Sent by an armature's player: the animation's name and how many loops it has played.
 */
class AnimationEvent(val animationName: String?, val loopCount: Int)
