/*
 * Assembles the radar server's token and capabilities URLs from a base URL, adding a separator
 * only where the text does not already end with it.
 */
package yo.lib.mp.model.radar

import app.analytics.Logger

object RadarServer {
    const val authorizationHeader = "Authorization"
    private const val authPath = "authorize/token"
    private const val capabilitiesPath = "api/v1/capabilities"

    fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
        check(baseUrl.isNotEmpty())
        return buildString {
            append(baseUrl)
            // appendIfMissing calls last(), which throws on an empty builder, so the buffer must
            // hold text before the first separator is added.
            if (isEmpty()) {
                Logger.setParam("baseUrl", baseUrl)
                throw IllegalStateException("buffer is empty")
            }
            // For example, base "srv", user "u" and password "p" give
            // "srv/authorize/token?user=u&password=p". The user and password are appended as
            // given.
            appendIfMissing('/')
            append(authPath)
            appendIfMissing('?')
            append("user=")
            append(user)
            appendIfMissing('&')
            append("password=")
            append(password)
        }
    }

    fun buildCapabilitiesUrl(baseUrl: String): String {
        return buildString {
            append(baseUrl)
            // An empty baseUrl makes last() throw here, so callers must pass non-empty text.
            appendIfMissing('/')
            append(capabilitiesPath)
        }
    }

    private fun StringBuilder.appendIfMissing(c: Char) {
        if (last() != c) append(c)
    }
}
