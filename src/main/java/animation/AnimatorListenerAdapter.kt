package animation

/** An Animation.Listener that does nothing unless a subclass overrides what it needs. */
abstract class AnimatorListenerAdapter : Animation.Listener
