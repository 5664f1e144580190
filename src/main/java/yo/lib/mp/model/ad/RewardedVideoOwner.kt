/*
 * Loads rewarded videos by rotating through ad providers, starting from the one saved in
 * AppOptions. load() asks the current provider to start loading with adLoadCallback. On failure
 * the callback advances the index and loads again until the rotation wraps to the start provider,
 * and it may also arm a reconnect listener or the auto repeater. Signals report load, error,
 * reward and close, and show() consumes the loaded video.
 */
package yo.lib.mp.model.ad

import android.app.Activity
import timer.AutoRepeater
import debug.DebugFlags
import app.net.NetworkMonitor
import ads.AdIdProvider
import ads.RewardedAd
import ads.RewardedAdLoadListener
import rs.core.event.FunctionSignal
import rs.core.event.SimpleEventListener
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

/**
 * Handles loading of rewarded videos
 * @param id - video unit id
 */
abstract class RewardedVideoOwner(val id: String) {
    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }

    val onAdClosed = FunctionSignal()
    val onAdLoaded = FunctionSignal()
    val onAdLoadError = FunctionSignal()
    val onRewarded = FunctionSignal()
    /**
     * Holds the error code of the most recent failed load.
     */
    var lastLoadError: Int = 0
        private set
    var isLoading = false
        private set
    var isWaitingForConnectionToLoad = false
    var isRewarded = false
        protected set
    var startAdProviderIndex = 0
    var currentAdProviderIndex = 0
    var rewardedAd: RewardedAd? = null
    private val autoRepeaterToLoad: AutoRepeater = AutoRepeater {
        autoRepeatLoad()
    }

    /**
     * Built on first access. A changed provider id list clears the saved start id; otherwise both
     * indices move to the lowest index whose id matches the saved one, or stay 0 when none
     * matches.
     */
    private val adProviderQueue: Array<AdIdProvider> by lazy {
        val adProviderQueue = YoModel.ad.composeAdProviderQueue()

        val queueIds = adProviderQueue.joinToString(",", transform = { it.id })
        //reset the start provider if the queue was changed
        if (AppOptions.getRewardedAdProviderIds() != queueIds) {
            AppOptions.setRewardedAdProviderIds(queueIds)
            AppOptions.setRewardedStartAdProviderId(null)
        }
        // use the latest used start provider
        val startAdProviderId = AppOptions.getRewardedStartAdProviderId()
        for (i in adProviderQueue.size - 1 downTo 0) {
            if (adProviderQueue[i].id == startAdProviderId) {
                startAdProviderIndex = i
                currentAdProviderIndex = i
            }
        }
        adProviderQueue
    }

    private val adLoadCallback: RewardedAdLoadListener = object : RewardedAdLoadListener {
        override fun onRewardedAdLoaded() {
            log("onRewardedVideoAdLoaded")
            isLoading = false
            currentAdProvider.isFirstLoad = false
            onAdLoaded.emit(null)
        }

        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            log("onRewardedVideoAdFailedToLoad: code=" + errorCode)
            lastLoadError = errorCode
            isLoading = false
            rewardedAd = null
            onAdLoadError.emit(null)

            // When offline, the owner waits for a connection; when online with code 0 or 2, it
            // turns on the auto repeater. load() undoes both, so they stay in effect only when the
            // rotation below stops at the start provider or ads can't be requested.
            val a = NetworkMonitor
            if (!a.isConnected) {
                isWaitingForConnectionToLoad = true
                a.networkChangeEvent.addListenerNow(onConnectionChange)
            } else if ((errorCode == 0 || errorCode == 2) && YoModel.ad.canRequestAds) {
                autoRepeaterToLoad.setEnabled(true)
            }

            if (errorCode == 0) {
                log("Internal error")
            }
            if (errorCode == 2) {
                log("Network error")
            }
            if (errorCode == 3) {
                log("No fill")
            }
            // Example with two providers starting at index 0: a failure at 0 loads provider 1
            // right away, and a failure at 1 wraps to 0 and stops.
            ++currentAdProviderIndex
            if (currentAdProviderIndex > adProviderQueue.size - 1) {
                currentAdProviderIndex = 0
            }
            if (currentAdProviderIndex != startAdProviderIndex) {
                if (YoModel.ad.canRequestAds) {
                    load()
                }
            }
        }
    }

    val onConnectionChange: SimpleEventListener = object : SimpleEventListener {
        override fun onEvent() {
            val a = NetworkMonitor
            if (a.isConnected) {
                // The listener is removed before load(), so one reconnect triggers one load.
                a.networkChangeEvent.removeListener(this)
                if (YoModel.ad.canRequestAds) {
                    load()
                }
            }
        }
    }

    private fun autoRepeatLoad() {
        rs.core.print("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=" + autoRepeaterToLoad.counter)
        load()
    }

    /**
     * An in-flight load keeps running; only the listeners, the reconnect wait and the auto
     * repeater are dropped.
     */
    fun dispose() {
        log("dispose")
        onAdClosed.clear3()
        onAdLoaded.clear3()
        onAdLoadError.clear3()
        onRewarded.clear3()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.networkChangeEvent.removeListener(onConnectionChange)
        }
        autoRepeaterToLoad.setEnabled(false)
    }

    val currentAdProvider: AdIdProvider
        get() = adProviderQueue[currentAdProviderIndex]

    /**
     * Throws IllegalStateException when ads can't be requested or a load is already running.
     * Otherwise it cancels any reconnect wait and auto repeat, so only this load is pending.
     */
    fun load() {
        if (!YoModel.ad.canRequestAds) error("Check failed.")
        if (isLoading) error("Attempt to load while loading")
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            NetworkMonitor.networkChangeEvent.removeListener(onConnectionChange)
        }
        autoRepeaterToLoad.setEnabled(false)

        isLoading = true
        currentAdProvider.apply {
            startLoad(adLoadCallback)
        }

    }

    fun isLoaded(): Boolean {
        return rewardedAd != null
    }

    /**
     * Prints only when DebugFlags.isDebug is set.
     */
    protected fun log(message: String) {
        if (!DebugFlags.isDebug) return
        rs.core.print(LOG_TAG, message)
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    /**
     * Shows the loaded video over the activity, once; the network's reward and close come back as
     * onRewarded and onAdClosed.
     */
    fun show(activity: Activity) {
        // rewardedAd is cleared before showing, so isLoaded() turns false and a second call
        // throws.
        val ad = checkNotNull(rewardedAd) { "no video loaded" }
        rewardedAd = null
        ad.show(activity, { onRewarded.emit(null) }, { onAdClosed.emit(null) })
    }
}
