// A stand-in for an ad network's banner view (see AdvertisingFactory): a plain view that "loads" on
// the next main-thread turn and reports the load, impressions while shown, and taps as clicks.
package ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class BannerAdView(context: Context, val unitId: String) : BannerAd {
    val view: View = View(context)
    private var listener: AdListener? = null
    var isLoaded = false
        private set
    var isPaused = false
        private set
    var isDestroyed = false
        private set

    init {
        view.setOnClickListener { listener?.onAdClicked() }
    }

    override fun load(listener: AdListener) {
        this.listener = listener
        Handler(Looper.getMainLooper()).post {
            if (isDestroyed) return@post
            isLoaded = true
            listener.onAdLoaded()
            if (!isPaused) listener.onAdImpression()
        }
    }

    override fun pause() {
        isPaused = true
    }

    override fun resume() {
        isPaused = false
    }

    override fun destroy() {
        isDestroyed = true
        listener = null
    }
}
