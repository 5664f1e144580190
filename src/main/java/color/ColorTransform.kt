/*
 * Holds hue, saturation and lightness as plain fields that ColorUtils.toHsl fills and toRgb reads;
 * the setters store values without clamping, and getBrightness returns the lightness.
 */
package color

/**
 * A color in hue, saturation and lightness, each 0..1.
 */
class ColorTransform {
    private var hue = 0f
    private var saturation = 0f
    private var lightness = 0f

    fun getHue(): Float = hue

    fun setHue(value: Float) {
        hue = value
    }

    fun getSaturation(): Float = saturation

    fun setSaturation(value: Float) {
        saturation = value
    }

    fun getLightness(): Float = lightness

    fun setLightness(value: Float) {
        lightness = value
    }

    fun getBrightness(): Float = lightness
}
