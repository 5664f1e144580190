package app.animation2

abstract class Animator {
  /**
   * Null while no listener is registered. It is created on the first add and dropped once it is
   * emptied.
   */
  var listeners: ArrayList<AnimatorListener>? = null

  /**
   * Set on entry into the animation. This is set on entry to [start] and unset when
   * the animation ends.
   */
  var running = false

  /**
   * Base class for Animator listeners. This may be implemented directly.
   *
   *
   * Alternatively, for simplicity, implementors of the interface may wish to extend
   * [AnimatorListenerAdapter] instead.
   */
  interface AnimatorListener {
    /**
     * Notifies the start of the animation.
     *
     * @param animation The started animation.
     */
    fun onAnimationStart(animation: Animator)

    /**
     * Notifies the end of the animation.
     *
     * @param animation The animation which reached its end.
     */
    fun onAnimationEnd(animation: Animator)

    /**
     * Notifies the cancellation of the animation.
     *
     * @param animation The animation which was canceled.
     */
    fun onAnimationCancel(animation: Animator)

    /**
     * Notifies the repetition of the animation.
     *
     * @param animation The animation which was repeated.
     */
    fun onAnimationRepeat(animation: Animator)
  }

  /**
   * Adds a listener to the set of listeners that are sent events through the life of an
   * animation, such as start, repeat, and end.
   *
   * @param listener the listener to be added to the current set of listeners for this animation.
   */
  fun addListener(listener: AnimatorListener) {
    if (listeners == null) {
      listeners = ArrayList()
    }
    // Duplicates are kept, so a listener added twice is stored twice.
    listeners!!.add(listener)
  }

  /**
   * running is only changed here and in end, so overrides that skip super leave it stale.
   */
  open fun start() {
    running = true
  }

  /**
   * Removes all listeners from this object. This is equivalent to calling
   * `clear()` on the list of listeners and dropping it.
   *
   */
  fun removeAllListeners() {
    if (listeners != null) {
      listeners!!.clear()
      listeners = null
    }
  }

  /**
   * Removes the given object from the set of listeners that will be notified of
   * lifecycle events for this animation. This is roughly the opposite of the
   * [addListener] method.
   *
   * @param listener the object to be removed from the current set of animation listeners
   */
  fun removeListener(listener: AnimatorListener) {
    if (listeners == null) {
      return
    }
    // Only the first matching entry is removed.
    listeners!!.remove(listener)
    // Back to null when empty, so a null list remains the single "no listeners" state.
    if (listeners!!.size == 0) {
      listeners = null
    }
  }

  open fun end() {
    running = false
  }
}
