package app.animation2

/**
 * This adapter class provides empty implementations of the start, cancel and repeat methods
 * from [Animator.AnimatorListener]; subclasses only need to implement onAnimationEnd and may
 * override the others as needed.
 */
abstract class AnimatorListenerAdapter : Animator.AnimatorListener {
  /**
   * These are no-op defaults. onAnimationEnd stays abstract, so every subclass must handle the end
   * event.
   */
  override fun onAnimationStart(animation: Animator) {}
  override fun onAnimationCancel(animation: Animator) {}
  override fun onAnimationRepeat(animation: Animator) {}
}
