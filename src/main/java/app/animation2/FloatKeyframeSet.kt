package app.animation2

/**
 * This Concrete implementation of KeyframeSet is used to process floating point type keyframes
 */
internal class FloatKeyframeSet(vararg keyframes: Keyframe.FloatKeyframe) : KeyframeSet(*keyframes) {
  // caching values at inception to minimizing per frame access overhead
  private var startValue = 0f
  private var endValue = 0f
  private var deltaValue = 0f
  /**
   * Values are cached on the first two-keyframe call. Later changes to the keyframes' values are
   * not picked up.
   */
  private var needsSetup = true

  /**
   * Utility function to get the floating point value defined on the keyframe list
   * corresponding to the given fraction. These values are based on the universal evaluator
   * depending on the mode
   *
   * @param fraction the time as a value between 0 and 1
   * @return the value to assign to this animation at the given fraction
   */
  fun getValue(fraction: Float): Float {
    val e = evaluator
    // Special-case optimization for the common case of only two keyframes
    if (size == 2) {
      if (needsSetup) {
        needsSetup = false
        startValue = (keyframes[0] as Keyframe.FloatKeyframe).floatValue
        endValue = (keyframes[1] as Keyframe.FloatKeyframe).floatValue
        deltaValue = endValue - startValue
      }
      // Without an evaluator, interpolation is linear.
      return if (e == null) {
        startValue + (fraction * deltaValue)
      } else {
        (e.evaluate(fraction, startValue, endValue) as Number).toFloat()
      }
    }
    // Fractions below 0 extrapolate along the first segment. Example: frames 0 and 10 at fractions
    // 0 and 0.5, with fraction -0.25, give intervalFraction -0.5 and value -5.
    if (fraction <= 0f) {
      val prevKeyframe: Keyframe.FloatKeyframe = keyframes[0] as Keyframe.FloatKeyframe
      val nextKeyframe: Keyframe.FloatKeyframe = keyframes[1] as Keyframe.FloatKeyframe
      val startValue: Float = prevKeyframe.floatValue
      val endValue: Float = nextKeyframe.floatValue
      val prevFraction: Float = prevKeyframe.fraction
      val intervalFraction: Float = (fraction - prevFraction) / (nextKeyframe.fraction - prevFraction)
      val result: Float = if (e == null) {
        startValue + (intervalFraction * (endValue - startValue))
      } else {
        (e.evaluate(intervalFraction, startValue, endValue) as Number).toFloat()
      }
      return result
    } else if (fraction >= 1f) {
      val prevKeyframe: Keyframe.FloatKeyframe = keyframes[size - 2] as Keyframe.FloatKeyframe
      val endValue: Float = (keyframes[this.size - 1] as Keyframe.FloatKeyframe).floatValue
      val startValue: Float = prevKeyframe.floatValue
      val prevFraction: Float = prevKeyframe.fraction
      val intervalFraction: Float = (fraction - prevFraction) / ((keyframes[this.size - 1] as Keyframe.FloatKeyframe).fraction - prevFraction)
      val result: Float = if (e == null) {
        startValue + (intervalFraction * (endValue - startValue))
      } else {
        (e.evaluate(intervalFraction, startValue, endValue) as Number).toFloat()
      }
      return result
    }
    // Linear scan for the first keyframe past fraction. The position is rescaled to 0..1 within
    // that segment, e.g. 0.6 between frames at 0.5 and 1 gives 0.2.
    var prevKeyframe: Keyframe.FloatKeyframe = keyframes[0] as Keyframe.FloatKeyframe
    for (i in 1 until size) {
      val nextKeyframe: Keyframe.FloatKeyframe = keyframes[i] as Keyframe.FloatKeyframe
      if (fraction < nextKeyframe.fraction) {
        val intervalFraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction -
            prevKeyframe.fraction)
        val startValue = prevKeyframe.floatValue
        val endValue = nextKeyframe.floatValue
        return if (e == null) {
          startValue + (intervalFraction * (endValue - startValue))
        } else {
          (e.evaluate(intervalFraction, startValue, endValue) as Number).toFloat()
        }
      }
      prevKeyframe = nextKeyframe
    }
    // shouldn't get here
    return (keyframes[size - 1].value as Number).toFloat()
  }
}
