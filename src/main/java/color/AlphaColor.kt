package color

/**
 * An RGB color with a separate alpha.
 */
class AlphaColor(@JvmField var color: Int = 0, @JvmField var alpha: Float = 0f) {
    override fun toString() = "color=0x${Integer.toHexString(color)}, alpha=$alpha"
}
