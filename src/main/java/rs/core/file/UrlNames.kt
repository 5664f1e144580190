package rs.core.file

object UrlNames {

    /**
     * The last segment of the url's path ("https://a.b/c/d.png?x=1" gives "d.png"), or null when
     * the path ends with no name.
     */
    @JvmStatic
    fun fileName(url: String): String? {
        val path = url.substringBefore('?').substringBefore('#')
        val name = path.substringAfterLast('/')
        return name.ifEmpty { null }
    }

    /**
     * The name a downloaded file is kept under in its directory: the same as [fileName], so a
     * download is found there again.
     */
    @JvmStatic
    fun cacheFileName(url: String): String? = fileName(url)
}
