package app.weather.precip

import interpolation.DataPoint
import interpolation.LinearInterpolator2

/**
 * The rain's alpha factor by the wind normalized to 0..1 (WaterLayer.normalize): full in calm air,
 * fading to half at a gale (a choice: no table of it stands in the tree).
 */
class WindCurve : LinearInterpolator2(
    arrayOf(
        DataPoint(0f, 1f),
        DataPoint(1f, 0.5f)
    )
) {
    fun evaluate(t: Float): Any = valueAt(t)
}
