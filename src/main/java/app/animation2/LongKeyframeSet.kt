package app.animation2

/**
 * This Concrete implementation of KeyframeSet is used to process long type keyframes. Values are
 * interpolated in floating point and truncated to Long.
 */
internal class LongKeyframeSet(vararg keyframes: Keyframe.LongKeyframe) : KeyframeSet(*keyframes) {
  /**
   * The value at the given fraction: linear between the two keyframes around it (or through the
   * evaluator), extrapolating along the first or last segment outside 0..1.
   */
  fun getValue(fraction: Float): Long {
    val e = evaluator
    val prevKeyframe: Keyframe.LongKeyframe
    val nextKeyframe: Keyframe.LongKeyframe
    if (fraction <= 0f) {
      prevKeyframe = keyframes[0] as Keyframe.LongKeyframe
      nextKeyframe = keyframes[1] as Keyframe.LongKeyframe
    } else if (fraction >= 1f) {
      prevKeyframe = keyframes[size - 2] as Keyframe.LongKeyframe
      nextKeyframe = keyframes[size - 1] as Keyframe.LongKeyframe
    } else {
      var prev = keyframes[0] as Keyframe.LongKeyframe
      var next = keyframes[size - 1] as Keyframe.LongKeyframe
      for (i in 1 until size) {
        val k = keyframes[i] as Keyframe.LongKeyframe
        if (fraction < k.fraction) {
          next = k
          break
        }
        prev = k
      }
      prevKeyframe = prev
      nextKeyframe = next
    }
    val intervalFraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
    val startValue = prevKeyframe.longValue
    val endValue = nextKeyframe.longValue
    return if (e == null) {
      startValue + (intervalFraction * (endValue - startValue)).toLong()
    } else {
      (e.evaluate(intervalFraction, startValue, endValue) as Number).toLong()
    }
  }
}
