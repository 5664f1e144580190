/*
 * Routes a shared link to the landscape card controller: a comment link opens its comment, another
 * landscape link opens the card, anything else is ignored, and after dispose nothing opens.
 */
package app.debug

import android.content.Intent
import app.analytics.Logger
import yo.lib.mp.model.landscape.LandscapeServer

/** Opens what a shared link points at: a landscape's comment, or the landscape's card. */
class DeepLinkController(private val fragment: MainFragment) {
    private var isDisposed = false

    fun handle(intent: Intent) {
        if (isDisposed) return
        // The target is the link's "link" parameter if present, else the URI itself; an intent
        // with no data does nothing.
        val target = DeepLinkIntents.getTarget(intent) ?: return
        val url = target.toString()
        Logger.log("DeepLinkController.handle(), url=$url")
        if (LandscapeServer.isLandscapeCommentoUrl(url)) {
            fragment.landscapeCardController.openFromUrl(url)
            return
        }
        if (LandscapeServer.isLandscapeUrl(url)) {
            fragment.landscapeCardController.openLandscapeCard(url)
        }
    }

    fun dispose() {
        isDisposed = true
    }
}
