package rs.core.file

object FileUtil {
    /**
     * The part after the last dot of the file name, or null when the name has none.
     */
    @JvmStatic
    fun getExtension(path: String): String? {
        val name = path.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return if (dot == -1) null else name.substring(dot + 1)
    }
}
