package yo.app.view.ads

import base.AndroidWindow

/**
 * A stand-in for the ad network's interstitial popups over the window (after a landscape switch,
 * on the splash). No ad is loaded or shown: a request shows nothing and an interstitial closes at
 * once.
 */
class PopupAdController(private val window: AndroidWindow) {
    var isStarted = false
        private set
    private var isDisposed = false

    fun start() {
        isStarted = true
    }

    fun requestShow() {
    }

    fun showYoInterstitial(onClose: () -> Unit) {
        if (isDisposed) return
        onClose()
    }

    fun dispose() {
        isDisposed = true
        isStarted = false
    }
}
