/*
 * Converts location ids between a bare form and a prefixed form such as "gn:123". Qualifying adds
 * "gn:" only to ids that have no colon and do not start with "#". Stripping and numeric parsing
 * drop everything up to and including the first colon.
 */
package app.location2

object GeoIdUtils {

    /**
     * Extracts numeric id
     */
    @JvmStatic
    fun parseNumericId(inId: String): Long {
        var id = inId

        val idx = id.indexOf(":")
        if (idx != -1) {
            id = id.substring(idx + 1)
        }

        // For example, "gn:123" gives 123, while a remainder such as "12a" throws
        // NumberFormatException.
        return id.toLong()
    }

    @JvmStatic
    fun normalizeId(id: String): String {
        return qualifyId(id)
    }

    @JvmStatic
    fun qualifyId(id: String): String {
        check(id != "")
        // An id starting with "#" is kept as it is, even though it has no colon.
        if (id.indexOf("#") == 0) {
            return id
        }

        if (id.indexOf(":") == -1) {
            return "gn:$id"
        }

        return id
    }

    /**
     * @param geonameId can be null
     */
    @JvmStatic
    fun normalizeIdOrNull(geonameId: String?): String? {
        var geonameId = geonameId
        geonameId?.also {
            geonameId = qualifyId(it)
        }

        return geonameId
    }

    /**
     * Strips the prefix up to the first colon, such as "gn:"
     */
    @JvmStatic
    fun requireStrippedId(id: String): String {
        // stripPrefix returns null only for null input, so this check cannot fail for a non-null
        // id.
        return checkNotNull(stripPrefix(id))
    }

    @JvmStatic
    fun stripPrefix(id: String?): String? {
        var id = id ?: return null

        val colonPos = id.indexOf(":")
        if (colonPos != -1) {
            id = id.substring(colonPos + 1)
        }

        return id
    }

}
