package server

import android.net.Uri
import app.model.StoreConfig

/**
 * Links to the app's own site (its domain, not the landscape host): the main screen reads their
 * query (an event id) instead of opening a page.
 */
object AppUrlParser {
    @JvmStatic
    fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host ?: return false
        val domain = StoreConfig.getDomain()
        return host == domain || host == "www.$domain"
    }
}
