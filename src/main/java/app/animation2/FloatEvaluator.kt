package app.animation2

import android.animation.TypeEvaluator

/**
 * This evaluator can be used to perform type interpolation between float values.
 */
class FloatEvaluator : TypeEvaluator<Number> {
  /**
   * This function returns the result of linearly interpolating the start and
   * end values, with `fraction` representing the proportion
   * between the start and end values. The calculation is a simple parametric
   * calculation: `result = x0 + t * (x1 - x0)`, where `x0`
   * is `startValue`, `x1` is `endValue`,
   * and `t` is `fraction`.
   *
   * @param fraction   The fraction from the starting to the ending values
   * @param startValue The start value.
   * @param endValue   The end value.
   * @return A linear interpolation between the start and end values, given the
   * `fraction` parameter.
   */
  override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Float {
    // Both ends are converted to Float, so Long or Double inputs lose precision beyond Float's
    // range.
    val startFloat = startValue.toFloat()
    // Example: fraction 0.25 from 10 to 30 gives 10 + 0.25 * 20 = 15. Fractions outside 0..1
    // extrapolate, e.g. 1.5 gives 40.
    return startFloat + fraction * (endValue.toFloat() - startFloat)
  }
}
