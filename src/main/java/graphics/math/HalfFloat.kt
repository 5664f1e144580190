/*
 * Converts between 32-bit floats and half floats held as raw Short bits. toHalf, and its alias
 * fromFloat, rounds to nearest with ties to even, sending values too large to infinity and values
 * too small to signed zero. toFloat widens exactly and normalises subnormals.
 */
package graphics.math

/**
 * IEEE 754 half precision (binary16) conversion, for vertex data stored as GL_HALF_FLOAT_OES.
 */
object HalfFloat {
    fun toHalf(value: Float): Short {
        val bits = java.lang.Float.floatToRawIntBits(value)
        val sign = (bits ushr 16) and 0x8000
        val exp = (bits ushr 23) and 0xff
        var mant = bits and 0x7fffff
        if (exp == 0xff) {
            // Infinity stays infinity, NaN keeps a non-zero mantissa.
            return (sign or 0x7c00 or (if (mant != 0) 0x200 else 0)).toShort()
        }
        // Rebiases the exponent from the float's 127 to the half's 15; for example, 1.0f has exp
        // 127, which gives e = 15.
        val e = exp - 127 + 15
        if (e >= 0x1f) {
            return (sign or 0x7c00).toShort()
        }
        // Below the smallest normal half, the hidden leading bit is made explicit and the mantissa
        // is shifted right by 14 - e to form a subnormal.
        if (e <= 0) {
            if (e < -10) return sign.toShort()
            mant = mant or 0x800000
            val shift = 14 - e
            var half = mant ushr shift
            // Round to nearest, ties to even.
            val rem = mant and ((1 shl shift) - 1)
            val halfway = 1 shl (shift - 1)
            if (rem > halfway || (rem == halfway && (half and 1) != 0)) half++
            return (sign or half).toShort()
        }
        var half = (e shl 10) or (mant ushr 13)
        val rem = mant and 0x1fff
        // A carry from rounding can spill into the exponent bits, giving the next power of two or,
        // from e = 30, infinity.
        if (rem > 0x1000 || (rem == 0x1000 && (half and 1) != 0)) half++
        return (sign or half).toShort()
    }

    fun fromFloat(value: Float): Short = toHalf(value)

    fun toFloat(half: Short): Float {
        val h = half.toInt() and 0xffff
        val sign = (h and 0x8000) shl 16
        val exp = (h ushr 10) and 0x1f
        val mant = h and 0x3ff
        val bits = when {
            exp == 0 && mant == 0 -> sign
            exp == 0 -> {
                // Subnormal half: normalise into a float.
                var m = mant
                var e = -14
                while (m and 0x400 == 0) {
                    m = m shl 1
                    e--
                }
                sign or ((e + 127) shl 23) or ((m and 0x3ff) shl 13)
            }
            exp == 0x1f -> sign or 0x7f800000 or (mant shl 13)
            else -> sign or ((exp - 15 + 127) shl 23) or (mant shl 13)
        }
        return java.lang.Float.intBitsToFloat(bits)
    }
}
