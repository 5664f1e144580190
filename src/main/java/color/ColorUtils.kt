/*
 * Converts 0xRRGGBB colors to and from HSL kept in a ColorTransform, and interpolates them per
 * channel. toHsl writes into the given ColorTransform (a new one by default) and returns it, and
 * toRgb reads one back; rgbToHsl and hslToRgb only forward to these two. Every channel result is
 * rounded to nearest and clamped to 0..255, and bits above the low 24 are ignored.
 */
package color

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * RGB and HSL conversions and interpolation of 0xRRGGBB colors.
 */
object ColorUtils {
    /** Per channel from c1 (f = 0) to c2 (f = 1). */
    @JvmStatic
    fun interpolate(c1: Int, c2: Int, f: Float): Int {
        val r = channel(c1 shr 16, c2 shr 16, f)
        val g = channel(c1 shr 8, c2 shr 8, f)
        val b = channel(c1, c2, f)
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * Masking keeps only the low byte of each shifted input; the added 0.5 rounds, so x = 0, y =
     * 255, f = 0.5 gives 128.
     */
    private fun channel(a: Int, b: Int, f: Float): Int {
        val x = a and 0xff
        val y = b and 0xff
        return (x + (y - x) * f + 0.5f).toInt().coerceIn(0, 255)
    }

    @JvmStatic
    fun toHsl(rgb: Int, out: ColorTransform = ColorTransform()): ColorTransform {
        val r = (rgb shr 16 and 0xff) / 255f
        val g = (rgb shr 8 and 0xff) / 255f
        val b = (rgb and 0xff) / 255f
        val hi = max(r, max(g, b))
        val lo = min(r, min(g, b))
        val l = (hi + lo) / 2f
        var h = 0f
        var s = 0f
        val d = hi - lo
        if (d != 0f) {
            // With d above zero, the divisor is never zero. For example, 0xff0000 gives hi 1, lo
            // 0, l 0.5, d 1 and so s 1, with hue 0 from the r branch.
            s = d / (1f - abs(2f * l - 1f))
            // Floats are compared exactly, so on a tie the r branch wins over g. Adding 6 when g <
            // b keeps the hue in 0..1.
            h = when (hi) {
                r -> ((g - b) / d + (if (g < b) 6f else 0f)) / 6f
                g -> ((b - r) / d + 2f) / 6f
                else -> ((r - g) / d + 4f) / 6f
            }
        }
        out.setHue(h)
        out.setSaturation(s)
        out.setLightness(l)
        return out
    }

    @JvmStatic
    fun rgbToHsl(rgb: Int, out: ColorTransform): ColorTransform = toHsl(rgb, out)

    @JvmStatic
    fun hslToRgb(hsl: ColorTransform): Int = toRgb(hsl)

    @JvmStatic
    fun toRgb(hsl: ColorTransform): Int {
        val h = hsl.getHue()
        val s = hsl.getSaturation()
        val l = hsl.getLightness()
        // A saturation of zero is gray: all three channels take the lightness.
        if (s == 0f) {
            val v = (l * 255f + 0.5f).toInt().coerceIn(0, 255)
            return (v shl 16) or (v shl 8) or v
        }
        // For l = 0.5 and s = 1, q is 1 and p is 0, so each channel falls between 0 and 255 by
        // hue.
        val q = if (l < 0.5f) l * (1f + s) else l + s - l * s
        val p = 2f * l - q
        val r = hueToChannel(p, q, h + 1f / 3f)
        val g = hueToChannel(p, q, h)
        val b = hueToChannel(p, q, h - 1f / 3f)
        return (r shl 16) or (g shl 8) or b
    }

    private fun hueToChannel(p: Float, q: Float, hue: Float): Int {
        var t = hue
        // Shifting the hue by a third goes out of 0..1 by less than a full turn, so one wrap
        // brings it back.
        if (t < 0f) t += 1f
        if (t > 1f) t -= 1f
        val v = when {
            t < 1f / 6f -> p + (q - p) * 6f * t
            t < 1f / 2f -> q
            t < 2f / 3f -> p + (q - p) * (2f / 3f - t) * 6f
            else -> p
        }
        return (v * 255f + 0.5f).toInt().coerceIn(0, 255)
    }
}
