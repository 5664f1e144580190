package rs.core.file

/**
 * Small helpers for paths and the landscape urls built from them.
 */
object PathUtils {

    /** The short id of a landscape url, what follows "/l/": "http://host/l/123" gives "123". */
    @JvmStatic
    fun extractShortId(fullId: String): String? {
        val i = fullId.lastIndexOf("/l/")
        if (i == -1) return null
        val shortId = fullId.substring(i + 3)
        return if (shortId == "") null else shortId
    }

    /** The path as one file name: every character other than letters, digits, '.', '_' and '-' becomes '_'. */
    @JvmStatic
    fun toSafeName(path: String): String = path.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** The folder part of a path, "" when it has none. */
    @JvmStatic
    fun dirOf(path: String): String = path.substringBeforeLast('/', "")

    /** An absolute file path rather than a url. */
    @JvmStatic
    fun isPath(s: String): Boolean = s.startsWith("/")
}
