// A stand-in for an ad network's interstitial (see AdvertisingFactory): it loads on the next
// main-thread turn and tells the listener; shown, it stays open until the user closes it.
package ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

class InterstitialAd(val unitId: String, private val listener: AdListener) : Interstitial {
    private var loading = true
    private var loaded = false
    private var disposed = false

    var isShowing = false
        private set

    init {
        Handler(Looper.getMainLooper()).post {
            if (disposed) return@post
            loading = false
            loaded = true
            listener.onAdLoaded()
        }
    }

    override fun isLoading(): Boolean = loading

    override fun isLoaded(): Boolean = loaded

    override fun dispose() {
        disposed = true
    }

    override fun show(activity: Activity) {
        check(loaded) { "not loaded" }
        isShowing = true
    }

    /** The user closes the ad. */
    fun close() {
        check(isShowing) { "not showing" }
        isShowing = false
        listener.onAdClosed()
    }
}
