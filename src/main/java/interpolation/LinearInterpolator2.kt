/*
 * Linearly blends two Float values: 2 to 6 at fraction 0.25 gives 3.
 */
package interpolation

open class LinearInterpolator2(input: Array<DataPoint>) : Interpolator(input) {
    override fun interpolate(fraction: Float, y1: Any, y2: Any): Any {
        return (y1 as Float) + ((y2 as Float) - y1) * fraction
    }
}
