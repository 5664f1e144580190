package app.source

import java.net.URI

/**
 * The text shown for a source's link: the site's host name without "www.", or the address as
 * given when it has no host.
 */
object SourceFormatter {
    fun formatSource(url: String): String {
        val host = try {
            URI(url).host
        } catch (e: Exception) {
            null
        } ?: return url
        return host.removePrefix("www.")
    }
}
