package app.debug

import android.content.Intent
import android.net.Uri

/** Intents that open a shared (dynamic) link: a VIEW of the links domain the share dialog makes. */
object DeepLinkIntents {
    const val DOMAIN_PREFIX = "https://links.example"

    fun isDeepLink(intent: Intent): Boolean {
        if (Intent.ACTION_VIEW != intent.action) return false
        val data = intent.data ?: return false
        return data.host != null && data.host == Uri.parse(DOMAIN_PREFIX).host
    }

    /** The link a deep link carries (its "link" parameter), or the URI itself. */
    fun getTarget(intent: Intent): Uri? {
        val data = intent.data ?: return null
        val link = data.getQueryParameter("link") ?: return data
        return Uri.parse(link)
    }
}
