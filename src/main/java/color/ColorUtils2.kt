package color

import kotlin.math.max

/**
 * Arithmetic on 0xRRGGBB colors (0xAARRGGBB where named so).
 */
object ColorUtils2 {
    /** An RGB colour written in hex ("e8f9ff" or "#e8f9ff"); the default when the text is not one. */
    @JvmStatic
    fun parseColor(text: String, default: Int): Int =
        text.removePrefix("#").toLongOrNull(16)?.toInt() ?: default

    /** From c1 (weight 0) to c2 (weight 1). */
    @JvmStatic
    fun mix(c1: Int, c2: Int, weight: Float): Int = ColorUtils.interpolate(c1, c2, weight)

    /** From color toward white by weight (0 leaves it, 1 gives white): a lighter shade. */
    @JvmStatic
    fun mix(color: Int, weight: Float): Int = mix(color, 0xffffff, weight)

    /** From c1 toward c2 by alpha. */
    @JvmStatic
    fun interpolate(c1: Int, alpha: Float, c2: Int): Int = ColorUtils.interpolate(c1, c2, alpha)

    /** c2 laid over c1 with c2's weight alpha. */
    @JvmStatic
    fun blend(c1: Int, alpha: Float, c2: Int): Int = ColorUtils.interpolate(c1, c2, alpha)

    /** Channel by channel product, as a filter of color c2 over c1. */
    @JvmStatic
    fun multiply(c1: Int, c2: Int): Int {
        val r = (c1 shr 16 and 0xff) * (c2 shr 16 and 0xff) / 255
        val g = (c1 shr 8 and 0xff) * (c2 shr 8 and 0xff) / 255
        val b = (c1 and 0xff) * (c2 and 0xff) / 255
        return (r shl 16) or (g shl 8) or b
    }

    /** Every channel times factor, clamped to 255. */
    @JvmStatic
    fun scale(color: Int, factor: Float): Int {
        val r = ((color shr 16 and 0xff) * factor).toInt().coerceIn(0, 255)
        val g = ((color shr 8 and 0xff) * factor).toInt().coerceIn(0, 255)
        val b = ((color and 0xff) * factor).toInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or b
    }

    /** The brightest channel, 0..1. */
    @JvmStatic
    fun brightness(color: Int): Float =
        max(color shr 16 and 0xff, max(color shr 8 and 0xff, color and 0xff)) / 255f

    /** The RGB of color with alpha (0..1) in the top byte. */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int =
        ((alpha * 255f + 0.5f).toInt().coerceIn(0, 255) shl 24) or (color and 0xffffff)

    @JvmStatic
    fun toArgb(color: Int, alpha: Float): Int = withAlpha(color, alpha)

    /** An ARGB overlay laid over an RGB base by the overlay's alpha. */
    @JvmStatic
    fun overlay(base: Int, overlayArgb: Int): Int =
        ColorUtils.interpolate(base, overlayArgb and 0xffffff, (overlayArgb ushr 24) / 255f)

    /** color faded toward white as alpha falls from 1 to 0. */
    @JvmStatic
    fun applyAlpha(color: Int, alpha: Float): Int = ColorUtils.interpolate(0xffffff, color, alpha)

    /** One color of the palette, each equally likely. */
    @JvmStatic
    fun pickRandom(colors: IntArray): Int = colors[kotlin.random.Random.nextInt(colors.size)]

    /**
     * 0 up to x0, 1 from x1 on, linear between (x1 may lie below x0: then it falls from 1 to 0).
     */
    @JvmStatic
    fun ramp(x: Float, x0: Float, x1: Float): Float = ((x - x0) / (x1 - x0)).coerceIn(0f, 1f)

    /**
     * A candle's flicker at time (seconds): between 1 - depth and 1, two sines of frequency
     * (radians per second) and 2.7 times it laid over each other, so it does not repeat plainly.
     */
    @JvmStatic
    fun flicker(time: Float, frequency: Float, depth: Float): Float {
        val wave = 0.5f + 0.25f * kotlin.math.sin(time * frequency) + 0.25f * kotlin.math.sin(time * frequency * 2.7f + 1.3f)
        return 1f - depth * wave
    }

    /** Perceived light of a 0xRRGGBB colour, 0..1 (Rec. 601 luma weights). */
    @JvmStatic
    fun intensity(color: Int): Float =
        (0.299f * (color shr 16 and 0xff) + 0.587f * (color shr 8 and 0xff) + 0.114f * (color and 0xff)) / 255f
}
