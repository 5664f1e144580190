/*
 * Owns one interstitial ad for an id, created lazily, and replaces it on every later load()
 * because a shown ad is used up. Success and failure both dispatch onLoadFinish, so listeners read
 * isLoaded for the outcome. Closing dispatches onClosed and loads the next ad at once. Until
 * load() is first called, isLoading and isLoaded answer false without building an ad.
 */
package yo.lib.mp.model.ad

import android.app.Activity
import ads.AdListener
import ads.AdLoadEvent
import ads.Interstitial
import ads.InterstitialAd
import debug.DebugFlags
import rs.core.event.FunctionSignal
import rs.core.print
import rs.core.severe

open class InterstitialOwner(private val id: String) {
    private var isDisposing = false
    private var isReady = false
    /**
     * True once [load] has been called.
     */
    protected var wasLoaded = false
    var onLoadFinish = FunctionSignal()
    var onClosed = FunctionSignal()
    /**
     * wasLoaded guards both queries, so asking before the first load() never forces the lazy
     * delegate to build an ad.
     */
    val isLoading: Boolean
        get() = if (wasLoaded) {
            getInterstitial()!!.isLoading()
        } else false
    val isLoaded: Boolean
        get() = if (wasLoaded) {
            getInterstitial()!!.isLoaded()
        } else false

    /**
     * Later load() calls and onAdLoaded callbacks return early; an ad is disposed only if load()
     * ever ran.
     */
    fun dispose() {
        isDisposing = true
        if (wasLoaded) {
            getInterstitial()!!.dispose()
        }
    }

    protected fun getInterstitial(): Interstitial? {
        return interstitialDelegate.value
    }

    /** Shows the loaded interstitial over the activity; its close comes back as onClosed. */
    fun show(activity: Activity) {
        checkNotNull(getInterstitial()).show(activity)
    }

    /**
     * wasLoaded is set even while disposing. A missing primary advertising instance throws
     * IllegalStateException before any ad is made.
     */
    fun load() {
        wasLoaded = true
        if (isDisposing) return
        val primary = YoAdvertisingAccess.primaryAdvertising
            ?: throw IllegalStateException("Required value was null.".toString())
        // An interstitial asks for its ad as it is made, and a shown one is used up: a load after
        // the first makes a new one.
        if (interstitialDelegate.isInitialized()) {
            getInterstitial()?.dispose()
            interstitialDelegate = lazy { InterstitialAd(id, adListener) }
        }
        getInterstitial()
    }

    private val adListener: AdListener = object : AdListener() {
        // Loading right after the close gives the next show() a fresh ad.
        override fun onAdClosed() {
            isReady = false
            onClosed.dispatch(null)
            load()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            severe("Admob.interstitial.onAdFailedToLoad()")
            val event: AdLoadEvent = AdLoadEvent()
            event.loadStatus = errorCode
            onLoadFinish.dispatch(null)
        }

        override fun onAdImpression() {}

        override fun onAdLoaded() {
            super.onAdLoaded()
            print(DebugFlags.trace, "Admob.interstitial.onAdLoaded()")
            if (isDisposing) return
            onLoadFinish.dispatch(null)
        }
    }
    /**
     * A var, so load() can swap in a fresh lazy delegate.
     */
    private var interstitialDelegate = lazy<Interstitial?> {
        checkNotNull(YoAdvertisingAccess.primaryAdvertising)
        InterstitialAd(id, adListener)
    }

    companion object {
        private const val LOCATION_ACCURACY_IN_METERS = 1000f
    }
}
