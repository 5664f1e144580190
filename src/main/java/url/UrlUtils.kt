package url

object UrlUtils {

    /** The value of the query parameter [name] of [url], or "" when it has none. */
    fun getParameter(url: String, name: String): String = UrlParser.parse(url).params[name] ?: ""
}
