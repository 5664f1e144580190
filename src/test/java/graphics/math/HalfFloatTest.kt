/*
 * Checks HalfFloat against IEEE 754 half-precision bit patterns, and round trips over texture
 * coordinates.
 */
package graphics.math

import org.junit.Assert.assertEquals
import org.junit.Test

class HalfFloatTest {
    @Test
    fun knownValues() {
        // The mask removes the sign extension of the short, so a negative half such as -2 compares
        // as the unsigned 0xc000.
        assertEquals(0x3c00, HalfFloat.toHalf(1f).toInt() and 0xffff)
        assertEquals(0xc000, HalfFloat.toHalf(-2f).toInt() and 0xffff)
        assertEquals(0x3800, HalfFloat.toHalf(0.5f).toInt() and 0xffff)
        // 65504 is the largest finite half, 1e6 overflows to infinity, and 2^-24 is the smallest
        // subnormal.
        assertEquals(0x7bff, HalfFloat.toHalf(65504f).toInt() and 0xffff)
        assertEquals(0x7c00, HalfFloat.toHalf(1e6f).toInt() and 0xffff)
        assertEquals(0x0001, HalfFloat.toHalf(5.9604645e-8f).toInt() and 0xffff)
    }

    @Test
    fun roundTripsTextureCoordinates() {
        for (i in 0..1024) {
            val f = i / 1024f
            // Every i/1024 in 0..1 falls on the half grid, whose spacing is 2^-11 in [0.5, 1), so
            // the tolerance is only a margin.
            assertEquals(f, HalfFloat.toFloat(HalfFloat.fromFloat(f)), 0.0005f)
        }
    }
}
