package photo

/**
 * A photo or mask image held as its encoded file bytes (JPEG or PNG), with its size in pixels
 * where known (-1 otherwise).
 */
class PhotoInfo @JvmOverloads constructor(
    @get:JvmName("bytesValue") val bytes: ByteArray,
    val width: Int = -1,
    val height: Int = -1
) {
    /** How a photo is encoded when it is saved or shared. */
    enum class Type {
        JPEG,
        PNG
    }

    fun getBytes(): ByteArray = bytes

    override fun toString(): String = "PhotoInfo: ${bytes.size} bytes, ${width}x$height"
}
