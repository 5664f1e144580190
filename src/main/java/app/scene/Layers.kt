package app.scene

/**
 * Colour palettes the street vehicles pick their body colour from, one per model; the plain
 * [colors] and [colorIndices] serve the carriages and the small vehicles.
 */
object Layers {
    @JvmField
    val colors = intArrayOf(0x6b3a2a, 0x2f4f6f, 0x4a5d23, 0x7a1f1f, 0x303030, 0xd8cfb8)

    @JvmField
    val colorIndices = intArrayOf(0xc0392b, 0x2c3e50, 0x27ae60, 0xf1c40f, 0x8e44ad, 0xecf0f1, 0x303030, 0x1f6fb2)

    private val bugColors = intArrayOf(0xe8d36a, 0x8fb7d6, 0xd9573b, 0x6f9e55, 0xf0ead6, 0x3b6ea8, 0xb52e2e)

    private val morrisMinorColors = intArrayOf(0x4f6d4a, 0x9fb8c8, 0xe0d6b0, 0x7c2b2b, 0x2b3f5c)

    private val taxiColors = intArrayOf(0x303030, 0xeeeeee, 0x5c7ea8, 0x8a8a8a)

    private val pobedaColors = intArrayOf(0x3d4a3a, 0x2e3b55, 0x5b3a29, 0x7d7d72, 0x1e1e1e, 0xa39e84)

    private val mustangColors = intArrayOf(0xb81d1d, 0x1d3fb8, 0xf2f2f2, 0x202020, 0xf0b428, 0x2e8b57)

    fun bugColors(): IntArray = bugColors

    fun getMorrisMinorColors(): IntArray = morrisMinorColors

    fun taxiColors(): IntArray = taxiColors

    fun pobedaColors(): IntArray = pobedaColors

    fun mustangColors(): IntArray = mustangColors
}
