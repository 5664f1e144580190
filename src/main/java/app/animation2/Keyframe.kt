package app.animation2

import kotlin.reflect.KClass

/**
 * This is the base class for Keyframe objects, each holding a value at a given
 * fraction of the animation.
 */

abstract class Keyframe() {
  // The time for this keyframe, as a fraction of the overall animation
  var fraction = Float.NaN
  var valueType: KClass<*>? = null
  /**
   * False when constructed without a value. The value setters set it true only for an argument of
   * the matching type.
   */
  var hasValue = false
  abstract var value: Any?

  companion object {
    // fraction is stored as given, with no range check.
    fun ofFloat(fraction: Float): Keyframe = FloatKeyframe(fraction)
    fun ofFloat(fraction: Float, value: Float): Keyframe = FloatKeyframe(fraction, value)

    fun ofLong(fraction: Float): Keyframe = LongKeyframe(fraction)
    fun ofLong(fraction: Float, value: Long): Keyframe = LongKeyframe(fraction, value)

  }

  /**
   * Float type specific implementation of a [Keyframe]
   */
  class FloatKeyframe : Keyframe {
    override var value: Any?
      get() = floatValue
      set(value) {
        // A value of any other type is ignored, and hasValue is left unchanged.
        if (value is Float) {
          floatValue = value
          hasValue = true
        }
      }

    // Float field that avoids boxing
    var floatValue = 0f

    constructor(fraction: Float, value: Float) : super() {
      this.fraction = fraction
      this.floatValue = value
      valueType = Float::class
      hasValue = true
    }

    /**
     * Without a value, floatValue stays 0f until it is set.
     */
    constructor(fraction: Float) : super() {
      this.fraction = fraction
      valueType = Float::class
    }
  }

  /**
   * Long type specific implementation of a [Keyframe]
   */
  class LongKeyframe : Keyframe {
    override var value: Any?
      get() = longValue
      set(value) {
        // Only a Long is accepted; an Int argument is ignored.
        if (value is Long) {
          longValue = value
          hasValue = true
        }
      }

    // Long field that avoids boxing
    var longValue: Long = 0L

    constructor(fraction: Float, value: Long) : super() {
      this.fraction = fraction
      this.longValue = value
      valueType = Long::class
      hasValue = true
    }

    constructor(fraction: Float) : super() {
      this.fraction = fraction
      valueType = Long::class
    }
  }
}
