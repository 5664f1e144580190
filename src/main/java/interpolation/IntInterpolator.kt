/*
 * Linearly blends two Ints, truncating toward zero: 10 to 20 at 0.25 gives 12.
 */
package interpolation

class IntInterpolator(input: Array<DataPoint>) : Interpolator(input) {

    override fun interpolate(fraction: Float, x1: Any, y1: Any): Any {
        return (((x1 as Int) + ((y1 as Int) - x1) * fraction).toInt())
    }
}
