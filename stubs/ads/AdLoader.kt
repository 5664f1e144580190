// A stand-in for an ad network's native ad loader (see AdvertisingFactory): on the next
// main-thread turn it hands the builder a native ad and tells the listener the ad loaded; showing
// the ad (notifyReady) reports an impression.
package ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import yo.lib.mp.model.ad.NativeSplashAdLoadTaskDoStartBuilderClosure

class AdLoader(
    private val context: Context,
    val unitId: String,
    private val builder: NativeSplashAdLoadTaskDoStartBuilderClosure,
    private val listener: AdListener
) {
    init {
        Handler(Looper.getMainLooper()).post { deliver() }
    }

    private fun deliver() {
        val ad = StandInNativeAd(listener)
        listener.onAdLoaded()
        builder.onNativeAdLoaded(ad)
    }
}

class StandInNativeAd(private val listener: AdListener) : AdReadyListener {
    var isDestroyed = false
        private set

    override fun notifyReady() {
        if (isDestroyed) return
        listener.onAdImpression()
    }

    override fun destroy() {
        isDestroyed = true
    }
}
