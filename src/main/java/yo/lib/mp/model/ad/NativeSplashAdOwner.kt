/*
 * Keeps one native splash ad for an owner and rotates through ad providers until one loads. load()
 * runs a NativeSplashAdLoadTask, and the task's deferred finish handler advances
 * currentAdProviderIndex on error and calls load() again. onLoadFinish is emitted only after a
 * success or after the rotation wraps back to the start provider. The provider that succeeded is
 * saved in AppOptions as the next start point.
 */
package yo.lib.mp.model.ad

import android.content.Context
import ads.AdIdProvider
import ads.AdLoadEvent
import ads.AdReadyListener
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.lib.mp.ad.AdLoadError
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class NativeSplashAdOwner(val context: Context, val id: String) {
    var ad: AdReadyListener? = null
    var startAdProviderIndex: Int = 0
    var currentAdProviderIndex: Int = 0
    var adProvider: AdIdProvider? = null
    private var loadTask: NativeSplashAdLoadTask? = null
    var wasShown = false
    var isDisposing = false
    @JvmField
    var onLoadFinish = FunctionSignal()

    /**
     * Built on first access, which also restores the start index from the saved id. The downward
     * scan leaves the lowest matching index: for queue a,b,c with saved id b, both indices become
     * 1. With no match they stay 0.
     */
    private val adProviderQueue by lazy {
        val adProviderQueue = YoModel.ad.composeAdProviderQueue()

        val queueIds = adProviderQueue.joinToString(",", transform = { it.id })
        //reset the start provider if the queue was changed
        if (AppOptions.getNativeSplashAdProviderIds() != queueIds) {
            AppOptions.setNativeSplashAdProviderIds(queueIds)
            AppOptions.setNativeSplashStartAdProviderId(null)
        }
        // use the latest used start provider
        val startAdProviderId = AppOptions.getNativeSplashStartAdProviderId()
        for (i in adProviderQueue.size - 1 downTo 0) {
            if (adProviderQueue[i].id == startAdProviderId) {
                startAdProviderIndex = i
                currentAdProviderIndex = i
            }
        }
        adProviderQueue
    }

    /**
     * The lazy queue is evaluated before the index is read, so the first call already sees the
     * restored index.
     */
    val currentAdProvider: AdIdProvider
        get() = adProviderQueue[currentAdProviderIndex]

    fun isLoading(): Boolean {
        return loadTask != null
    }

    fun load() {
        if (isDisposing) return
        if (!YoModel.ad.canRequestAds) {
            Logger.logException(IllegalStateException("canRequestAds is false"))
            return
        }
        if (loadTask != null) {
            throw IllegalStateException("loadTask is not null")
        }
        val task = NativeSplashAdLoadTask(this)
        task.onFinishSignal.addFunctionDeferred { event ->
            loadTask = null
            val error = task.error as AdLoadError?
            val a = AdLoadEvent()
            if (error != null) {
                a.loadStatus = error.code
                ++currentAdProviderIndex
                // Example with three providers and start index 1: failures at 1 and 2 retry at 2
                // and then 0. A failure at 0 wraps back to 1, so the rotation stops and
                // onLoadFinish is emitted with loadStatus set.
                if (currentAdProviderIndex > adProviderQueue.size - 1) {
                    currentAdProviderIndex = 0
                }
                if (currentAdProviderIndex != startAdProviderIndex && YoModel.ad.canRequestAds) {
                    load()
                    // A retry is under way; listeners hear nothing
                    // until the rotation returns to the start provider.
                    return@addFunctionDeferred
                }
            }
            if (task.isSuccess) {
                AppOptions.setNativeSplashStartAdProviderId(currentAdProvider.id)
            }
            this.onLoadFinish.emit(a)

        }
        this.loadTask = task
        task.start()
    }

    fun isLoaded(): Boolean {
        return ad != null && !wasShown
    }

    fun onAdClosed() {
        if (YoModel.ad.canRequestAds && !isLoading()) {
            load()
        }
    }

    fun onAdClicked() {
    }

    fun dispose() {
        isDisposing = true
    }
}
