package color

/**
 * Colour transforms of the display tree: a FloatArray of 8, multipliers r, g, b, a at 0..3 and
 * offsets r, g, b, a at 4..7, channels 0..1. A pixel c becomes c * multiplier + offset.
 */
object ColorTransforms {
    const val SIZE = 8

    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    fun identity(ct: FloatArray): FloatArray {
        ct[0] = 1f; ct[1] = 1f; ct[2] = 1f; ct[3] = 1f
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
        return ct
    }

    fun createArray(): FloatArray = create()

    fun createTransform(): FloatArray = create()

    fun createColorTransform(): FloatArray = create()

    fun identity(): FloatArray = create()

    /** Multipliers r, g, b all set to value, alpha 1, no offset. */
    fun ofFloats(value: Float): FloatArray = floatArrayOf(value, value, value, 1f, 0f, 0f, 0f, 0f)

    fun create(brightness: Float): FloatArray = ofFloats(brightness)

    fun createColorTransform(brightness: Float): FloatArray = ofFloats(brightness)

    fun brightness(value: Float): FloatArray = ofFloats(value)

    /** Multipliers r, g, b set to multiplier and offsets r, g, b to offset; alpha untouched. */
    fun create(multiplier: Float, offset: Float): FloatArray =
        floatArrayOf(multiplier, multiplier, multiplier, 1f, offset, offset, offset, 0f)

    /** The flat colour as a new transform. */
    fun ofColor(color: Int): FloatArray = setColor(create(), color)

    fun copy(source: FloatArray): FloatArray = source.copyOf()

    fun copy(source: FloatArray, dest: FloatArray): FloatArray {
        System.arraycopy(source, 0, dest, 0, SIZE)
        return dest
    }

    fun copyTransform(source: FloatArray, dest: FloatArray): FloatArray = copy(source, dest)

    fun copyInto(source: FloatArray, dest: FloatArray): FloatArray = copy(source, dest)

    /** Flat colour: the multipliers are dropped and the rgb goes into the offsets. */
    fun setColor(ct: FloatArray, color: Int): FloatArray {
        ct[0] = 0f; ct[1] = 0f; ct[2] = 0f; ct[3] = 1f
        ct[4] = red(color); ct[5] = green(color); ct[6] = blue(color); ct[7] = 0f
        return ct
    }

    fun fill(ct: FloatArray, color: Int): FloatArray = setColor(ct, color)

    /**
     * source filled towards white by amount, written into out: 0 copies source, 1 gives white.
     * The alpha channel is filled too only when alpha is true.
     */
    fun fill(source: FloatArray, amount: Float, alpha: Boolean, out: FloatArray): FloatArray {
        val keep = 1f - amount
        val last = if (alpha) 3 else 2
        for (i in 0..3) {
            if (i <= last) {
                out[i] = source[i] * keep
                out[i + 4] = source[i + 4] * keep + amount
            } else {
                out[i] = source[i]
                out[i + 4] = source[i + 4]
            }
        }
        return out
    }

    /** Multiplies by the colour: rgb multipliers are the colour, alpha multiplier alpha, no offset. */
    fun tint(ct: FloatArray, color: Int, alpha: Float = 1f): FloatArray {
        ct[0] = red(color); ct[1] = green(color); ct[2] = blue(color); ct[3] = alpha
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
        return ct
    }

    fun tint(ct: FloatArray, color: Int, alpha: Int): FloatArray = tint(ct, color, alpha.toFloat())

    /**
     * Blends towards the colour by amount: 0 leaves the source as it is, 1 gives the flat colour.
     */
    fun setTint(ct: FloatArray, color: Int, amount: Float): FloatArray {
        val keep = 1f - amount
        ct[0] = keep; ct[1] = keep; ct[2] = keep; ct[3] = 1f
        ct[4] = red(color) * amount; ct[5] = green(color) * amount; ct[6] = blue(color) * amount; ct[7] = 0f
        return ct
    }

    fun setTint(ct: FloatArray, color: Int, amount: Int): FloatArray = setTint(ct, color, amount.toFloat())

    fun mix(ct: FloatArray, color: Int, amount: Float): FloatArray = setTint(ct, color, amount)

    /** Multiplies by one colour and adds another: rgb multipliers from multiplier, offsets from offset. */
    fun setColors(ct: FloatArray, multiplier: Int, offset: Int): FloatArray {
        ct[0] = red(multiplier); ct[1] = green(multiplier); ct[2] = blue(multiplier); ct[3] = 1f
        ct[4] = red(offset); ct[5] = green(offset); ct[6] = blue(offset); ct[7] = 0f
        return ct
    }

    /** Adds the colour by amount: rgb multipliers 1, offsets the colour times amount. */
    fun addColor(ct: FloatArray, color: Int, amount: Float): FloatArray {
        ct[0] = 1f; ct[1] = 1f; ct[2] = 1f; ct[3] = 1f
        ct[4] = red(color) * amount; ct[5] = green(color) * amount; ct[6] = blue(color) * amount; ct[7] = 0f
        return ct
    }

    /** Scales the alpha multiplier and offset. */
    fun multiplyAlpha(ct: FloatArray, alpha: Float): FloatArray {
        ct[3] *= alpha
        ct[7] *= alpha
        return ct
    }

    /** Scales the rgb multipliers and offsets by the light colour. */
    fun applyLight(ct: FloatArray, light: Int): FloatArray {
        val r = red(light)
        val g = green(light)
        val b = blue(light)
        ct[0] *= r; ct[1] *= g; ct[2] *= b
        ct[4] *= r; ct[5] *= g; ct[6] *= b
        return ct
    }

    /**
     * Lit by light, with the sky light added by strength: rgb multipliers the light colour, offsets
     * the sky light colour times strength (0 adds none).
     */
    fun applyLight(ct: FloatArray, light: Int, skyLight: Int, strength: Float): FloatArray {
        ct[0] = red(light); ct[1] = green(light); ct[2] = blue(light); ct[3] = 1f
        ct[4] = red(skyLight) * strength; ct[5] = green(skyLight) * strength; ct[6] = blue(skyLight) * strength; ct[7] = 0f
        return ct
    }

    /** Multiplies by the colour and adds light (none unless given): as setColors. */
    fun applyTint(ct: FloatArray, color: Int, light: Int = 0): FloatArray = setColors(ct, color, light)

    /**
     * out = first applied, then second: multipliers multiply, first's offsets pass through
     * second's multipliers and second's offsets are added. out may be either input; with none the
     * result goes into second.
     */
    fun concat(first: FloatArray, second: FloatArray, out: FloatArray? = second): FloatArray {
        val o = out ?: second
        val m0 = first[0] * second[0]
        val m1 = first[1] * second[1]
        val m2 = first[2] * second[2]
        val m3 = first[3] * second[3]
        val o0 = first[4] * second[0] + second[4]
        val o1 = first[5] * second[1] + second[5]
        val o2 = first[6] * second[2] + second[6]
        val o3 = first[7] * second[3] + second[7]
        o[0] = m0; o[1] = m1; o[2] = m2; o[3] = m3
        o[4] = o0; o[5] = o1; o[6] = o2; o[7] = o3
        return o
    }

    fun combine(first: FloatArray, second: FloatArray, out: FloatArray? = second): FloatArray = concat(first, second, out)

    /** target modified by the second transform, written into out (target unless given). */
    fun multiply(target: FloatArray, by: FloatArray, out: FloatArray = target): FloatArray = concat(target, by, out)

    private fun red(color: Int): Float = ((color shr 16) and 0xff) / 255f

    private fun green(color: Int): Float = ((color shr 8) and 0xff) / 255f

    private fun blue(color: Int): Float = (color and 0xff) / 255f

    /*
     * The forms the grandpa's scenes write (a new transform from a value, a Mat2 of channel
     * factors, a blend of two transforms).
     */

    /** A new transform holding the first eight values of source. */
    fun fromArray(source: FloatArray): FloatArray = source.copyOf(SIZE)

    /** Alpha only: rgb multipliers 1, alpha multiplier alpha, no offset. */
    fun tint(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    /**
     * A new transform: ct with each channel (multiplier and offset) scaled by the factors r, g, b,
     * a of m (its four values in order).
     */
    fun multiply(ct: FloatArray, m: graphics.math.Mat2): FloatArray {
        val v = m.values
        return concat(ct, floatArrayOf(v[0], v[1], v[2], v[3], 0f, 0f, 0f, 0f), FloatArray(SIZE))
    }

    /** A new transform from a (amount 0) to b (amount 1), value by value. */
    fun interpolate(a: FloatArray, b: FloatArray, amount: Float): FloatArray {
        val out = FloatArray(SIZE)
        for (i in 0 until SIZE) {
            out[i] = a[i] + (b[i] - a[i]) * amount
        }
        return out
    }
}
