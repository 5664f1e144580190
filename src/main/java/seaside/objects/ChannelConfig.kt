package seaside.objects

/**
 * A sea channel the boats sail in: the x range, the y range, the z range and the name of the sea
 * child its sprite is put before (null puts it on top).
 */
class ChannelConfig(
    @JvmField val xMin: Float,
    @JvmField val xMax: Float,
    @JvmField val yMin: Float,
    @JvmField val yMax: Float,
    @JvmField val zMin: Float,
    @JvmField val zMax: Float,
    @JvmField val anchorName: String?
) {
    // The boats read a channel as their lane under these names.
    val minX: Float get() = xMin
    val maxX: Float get() = xMax
    val minZ: Float get() = zMin
    val maxZ: Float get() = zMax
}
