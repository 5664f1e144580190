package text

object StringUtils {

    /** A multi-line message without its common indent and its blank first and last lines. */
    @JvmStatic
    fun normalize(s: String): String = s.trimIndent()


    @JvmStatic
    fun contains(s: String, part: String): Boolean = s.contains(part)

    fun contains(s: String, part: String, caseSensitive: Boolean): Boolean = s.contains(part, ignoreCase = !caseSensitive)

    @JvmStatic
    fun startsWith(s: String, prefix: String): Boolean = s.startsWith(prefix)

    @JvmStatic
    fun toLongOrNull(s: String?): Long? = s?.toLongOrNull()

    @JvmStatic
    fun decodeToString(bytes: ByteArray): String = bytes.decodeToString()

    /** A multi-line text without its common indent and its blank first and last lines. */
    @JvmStatic
    fun compactText(text: String): String = text.trimIndent()
}
