package app.animation2

import android.animation.TypeEvaluator
import kotlin.math.max

/**
 * This class holds a collection of [Keyframe] objects and is used to calculate values
 * between those keyframes for a given animation.
 *
 *
 * Specific type-dependent implementations of KeyframeSet for float
 * and long keyframes subclass this class.
 *
 */
abstract class KeyframeSet(vararg keyframes: Keyframe?) {
  // The actual keyframes stored in this object.
  var keyframes = ArrayList<Keyframe>()
  private var firstKeyframe: Keyframe
  private var lastKeyframe: Keyframe
  var evaluator: TypeEvaluator<Number>? = null
  var size = 0

  override fun toString(): String {
    var toString = " "
    for (i in 0 until size) {
      toString += keyframes[i].value.toString() + "  "
    }
    return toString
  }

  /**
   * Construct the KeyframeSet
   *
   * @param keyframes The set of keyframes; null entries are skipped
   */
  init {
    // Null entries are skipped when copying.
    for (keyframe in keyframes) {
      if (keyframe != null) {
        this.keyframes.add(keyframe)
      }
    }
    size = this.keyframes.size
    // Throws if no keyframes are given, because index 0 must exist.
    firstKeyframe = this.keyframes[0]
    lastKeyframe = this.keyframes[size - 1]
  }

  companion object {

    fun ofFloat(vararg values: Float): KeyframeSet {
      val numKeyframes = values.size
      // At least two slots, so that a single value still forms a 0..1 segment.
      val keyframes = arrayOfNulls<Keyframe.FloatKeyframe?>(numKeyframes.coerceAtLeast(2))
      // An empty values array reaches values[0] in the else branch and throws.
      if (numKeyframes == 1) {
        keyframes[0] = Keyframe.ofFloat(0f) as Keyframe.FloatKeyframe
        // For a single value, the start frame carries no value and the value sits at fraction 1,
        // e.g. ofFloat(5f) gives frames at 0 and 1.
        keyframes[1] = Keyframe.ofFloat(1f, values[0]) as Keyframe.FloatKeyframe
      } else {
        keyframes[0] = Keyframe.ofFloat(0f, values[0]) as Keyframe.FloatKeyframe
        for (i in 1 until numKeyframes) {
          // Values are spaced evenly: with 5 values the fractions are 0, 0.25, 0.5, 0.75 and 1.
          keyframes[i] = Keyframe.ofFloat(
            (i.toFloat() / (numKeyframes - 1).toFloat()),
            values[i],
          ) as Keyframe.FloatKeyframe
        }
      }
      return FloatKeyframeSet(*keyframes as Array<out Keyframe.FloatKeyframe>)
    }

    fun ofLong(vararg values: Long): KeyframeSet {
      val numKeyframes = values.size
      // Uses the same layout as ofFloat.
      val keyframes = arrayOfNulls<Keyframe.LongKeyframe?>(max(numKeyframes, 2))
      if (numKeyframes == 1) {
        keyframes[0] = Keyframe.ofLong(0f) as Keyframe.LongKeyframe
        keyframes[1] = Keyframe.ofLong(1f, values[0]) as Keyframe.LongKeyframe
      } else {
        keyframes[0] = Keyframe.ofLong(0f, values[0]) as Keyframe.LongKeyframe
        for (i in 1 until numKeyframes) {
          keyframes[i] = Keyframe.ofLong(
            (i.toFloat() / (numKeyframes - 1).toFloat()),
            values[i],
          ) as Keyframe.LongKeyframe
        }
      }
      return LongKeyframeSet(*keyframes as Array<out Keyframe.LongKeyframe>)
    }
  }
}
