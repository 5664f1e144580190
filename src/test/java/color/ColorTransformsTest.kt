/*
 * Checks ColorTransforms arrays of eight floats, four RGBA multipliers followed by four RGBA
 * offsets, by applying them to sample colours with a local helper.
 */
package color

import org.junit.Assert.assertArrayEquals
import org.junit.Test

/** Colour transforms: c * multiplier + offset, child applied first, then the parent. */
class ColorTransformsTest {
    /**
     * Channel i is scaled by element i and then shifted by element i + 4. For example, 0.5 * 0.8 +
     * 0.1 = 0.5.
     */
    private fun apply(ct: FloatArray, rgba: FloatArray) = FloatArray(4) { rgba[it] * ct[it] + ct[it + 4] }

    @Test
    fun identityLeavesColours() {
        val c = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f)
        assertArrayEquals(c, apply(ColorTransforms.create(), c), 1e-6f)
    }

    @Test
    fun setColorGivesTheFlatColour() {
        val ct = ColorTransforms.setColor(ColorTransforms.create(), 0xFF8000)
        // setColor leaves alpha alone (0.5 stays 0.5), while each RGB channel ignores its input
        // and becomes the colour's byte over 255: 0xFF gives 1, 0x80 gives 128/255 and 0x00 gives
        // 0.
        assertArrayEquals(floatArrayOf(1f, 128 / 255f, 0f, 0.5f), apply(ct, floatArrayOf(0.1f, 0.9f, 0.3f, 0.5f)), 1e-6f)
    }

    @Test
    fun concatAppliesTheFirstThenTheSecond() {
        val child = ColorTransforms.setColor(ColorTransforms.create(), 0x808080)
        val parent = ColorTransforms.tint(ColorTransforms.create(), 0xFF0000)
        // The result is written into the separate third array given here.
        val out = ColorTransforms.concat(child, parent, ColorTransforms.create())
        val c = floatArrayOf(0.3f, 0.3f, 0.3f, 1f)
        // Applying the combined transform must equal applying the child and then the parent.
        assertArrayEquals(apply(parent, apply(child, c)), apply(out, c), 1e-6f)
        // The parent tint keeps red only: the grey child becomes dark red.
        assertArrayEquals(floatArrayOf(128 / 255f, 0f, 0f, 1f), apply(out, c), 1e-6f)
    }

    @Test
    fun concatWritesIntoTheSecondByDefault() {
        val first = ColorTransforms.tint(ColorTransforms.create(), 0x808080)
        val second = ColorTransforms.tint(ColorTransforms.create(), 0x808080)
        // With no output array given, concat overwrites second. Two half tints multiply to half
        // squared per channel, with zero offsets and alpha left at 1.
        ColorTransforms.concat(first, second)
        val half = 128 / 255f
        assertArrayEquals(floatArrayOf(half * half, half * half, half * half, 1f, 0f, 0f, 0f, 0f), second, 1e-6f)
    }

    @Test
    fun setTintBlendsTowardsTheColour() {
        val ct = ColorTransforms.setTint(ColorTransforms.create(), 0xFFFFFF, 0.25f)
        // A 0.25 tint toward white lifts black to 0.25 and keeps white at 1, which amounts to 0.75
        // * c + 0.25 per channel.
        assertArrayEquals(floatArrayOf(0.25f, 0.25f, 0.25f, 1f), apply(ct, floatArrayOf(0f, 0f, 0f, 1f)), 1e-6f)
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 1f), apply(ct, floatArrayOf(1f, 1f, 1f, 1f)), 1e-6f)
    }
}
