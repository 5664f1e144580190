/*
 * Splits a url at its first "?" into a base and its percent-decoded query parameters, kept in
 * order, and rebuilds the string by encoding them again. removeParameter works on an already
 * parsed url: it copies the parameters, drops one and rebuilds.
 */
package url

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A url split into the part before "?" and its query parameters, in their order.
 */
class ParsedUrl(val base: String, val params: LinkedHashMap<String, String>) {
    override fun toString(): String {
        if (params.isEmpty()) return base
        return base + "?" + params.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
    }
}

object UrlParser {

    fun parse(url: String): ParsedUrl {
        val i = url.indexOf('?')
        if (i == -1) return ParsedUrl(url, LinkedHashMap())
        val params = LinkedHashMap<String, String>()
        for (pair in url.substring(i + 1).split('&')) {
            // Empty pieces, from "&&" or a trailing "&", are skipped.
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = if (eq == -1) pair else pair.substring(0, eq)
            val value = if (eq == -1) "" else pair.substring(eq + 1)
            // A repeated key keeps its first place but takes the later value: "a?x=1&y&x=2" gives
            // x=2, y="".
            params[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        return ParsedUrl(url.substring(0, i), params)
    }

    /** The url without the parameter [name]. */
    fun removeParameter(url: ParsedUrl, name: String): String {
        // Copied so the parsed url's own map stays unchanged.
        val params = LinkedHashMap(url.params)
        params.remove(name)
        return ParsedUrl(url.base, params).toString()
    }
}
