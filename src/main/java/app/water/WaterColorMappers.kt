package app.water

import interpolation.Interpolator

/** The color scales a water part is tinted by; the first temperature scale unless a part sets another. */
object WaterColorMappers {
    @JvmField
    val DEFAULT: Interpolator = TemperatureScaleA.INSTANCE
}
