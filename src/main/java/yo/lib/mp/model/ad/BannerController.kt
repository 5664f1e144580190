/*
 * Decides whether a banner ad slot shows, sizes it, and cycles through a queue of ad providers,
 * leaving platform work to subclasses through the abstract do* hooks. start() picks the first
 * provider from saved options, subscribes to screen on/off and runs updateBanner, updateStub and
 * updatePause. Window and screen flags feed updatePause, which switches between pause() and
 * resume(); model listeners stay connected only while resumed. Subclasses report results through
 * adLoaded and adFailedToLoad: a failure moves to the next provider, and after a full cycle the
 * retry repeater takes over. dispose() stops retries, drops the screen signals and ends by marking
 * the window paused.
 */
package yo.lib.mp.model.ad

import ads.AdIdProvider
import ads.BannerAd
import ads.BannerSize
import ads.ConsentController
import app.device.DisplayRotation
import app.locale.LocaleManager
import app.analytics.Logger
import runtime.Clock
import debug.DebugFlags
import android.content.Context
import platform.RetryRepeater
import rs.core.event.ActionSignal
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.print
import app.model.StoreConfig
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

/**
 * mpContext is used here only for display density, to convert between pixels and dp.
 */
abstract class BannerController(private val mpContext: Context) {
    val onAdClicked = ActionSignal()
    /**
     * External switch ANDed into isVisible; a change re-runs updateBanner only after start() has
     * set isRunning.
     */
    var isVisibleExtra: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updateBanner()
        }

    /**
     * This setter has no isRunning check, so dispose() can still use it to reach updatePause after
     * clearing isRunning.
     */
    var isWindowPaused: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updatePause()
        }

    /**
     * Starts true, so the banner stays paused until the window reports that it is no longer
     * stopped.
     */
    var isWindowStopped: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            updatePause()
        }
    protected var isReloadPending = false
    /**
     * A rotation can flip isVisible when isPortraitOnly is set, and it changes the window width,
     * so the banner size and the stub are recomputed.
     */
    var isPortraitOrientation: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            if (!isRunning) return
            // While paused, nothing is redrawn; the change is only recorded through
            // isReloadPending.
            if (isPaused) {
                isReloadPending = true
                return
            }
            isOrientationChanging = true
            updateBanner()
            updateStub()
            isOrientationChanging = false
        }

    private var isOrientationChanging: Boolean = false

    /**
     * True if stub should be visible instead of banner.
     */
    private var isStubVisible: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            doStubVisibleChange(value)
        }

    /**
     * Holds the last result of updatePause; it starts true, so the first updatePause that finds
     * everything active calls resume().
     */
    var isPaused = true

    var canOpenWindow = true
    /**
     * currentAdProviderIndex indexes adProviderQueue; startAdProviderIndex marks where the current
     * failure cycle began, so adFailedToLoad can tell when every provider has been tried.
     */
    var currentAdProviderIndex = 0
    var startAdProviderIndex = 0
    var adProviderQueue = arrayOf<AdIdProvider>()
    protected var bannerSize: BannerSize? = null
        set(value) {
            if (field == value) return
            field = value
        }
    protected var isLoading = false

    /**
     * True if load request failed.
     */
    protected var isLastRequestFailed = false
    protected var isLoaded = false
    protected var isDisposing = false
    protected var bannerContainerHeight = 0
        set(value) {
            if (field == value) return
            field = value
            doUpdateBannerContainerHeight(value)
        }
    protected var isRunning = false
    private var isPortraitOnly = false

    /**
     * getOrNull gives null for an empty queue or an out-of-range index instead of throwing.
     */
    val currentAdProvider: AdIdProvider?
        get() = adProviderQueue.getOrNull(currentAdProviderIndex)
    /**
     * Ads apply only to free, non-trial users who have not bought ad removal, on a store
     * configuration that supports ads.
     */
    protected val areAdsEnabled: Boolean
        protected get() {
            val model = YoModel
            return (model.licenseManager.isFree && StoreConfig.isAdsSupported()
                    && !model.licenseManager.isNoAdsPurchased) && !model.licenseManager.isTrial
        }
    protected val adaptiveBannerSize: BannerSize
        protected get() {
            if (doGetWindowWidth() == 0) {
                Logger.recordException(IllegalStateException("windowWidth is 0"))
            }
            currentAdProvider
            // The anchored banner of the window's width, 50 dp per 320 dp of width, 50 to 90 dp
            // high (placeholder rule: the ad network's own sizing is not in the tree).
            val width = (doGetWindowWidth() / mpContext.resources.displayMetrics.density).toInt()
            // Integer math: 1080 px at density 3 is 360 dp, and 360*50/320 = 56 dp high; 800 dp
            // gives 125, capped to 90; 240 dp gives 37, raised to 50.
            return BannerSize(width, (width * 50 / 320).coerceIn(50, 90))
        }
    /**
     * In portrait-only mode the banner hides in landscape.
     */
    val isVisible: Boolean
        get() = isVisibleExtra && areAdsEnabled && (!isPortraitOnly || isPortraitOrientation)
    private val loadRepeater: RetryRepeater
    private val onLicenseChange: () -> Unit = { updateBanner() }
    /**
     * Geo events matter only while a load is in flight; the listener then marks a reload and
     * re-runs updateBanner.
     */
    private val onLocationManagerChange = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (!isLoading) {
                return
            }
            isReloadPending = true;
            updateBanner();
            return;
        }
    }

    private val onRemoteConfigChange: () -> Unit = {
        updateBanner()
    }

    /**
     * Load flags are cleared before the hook, so the controller reads as empty while the subclass
     * deletes the view.
     */
    private fun deleteBanner() {
        isLoading = false
        isLoaded = false
        doDeleteBanner()
    }
    protected abstract fun doPause()
    protected abstract fun doResume()
    private fun loadBanner() {
        doLoadBanner()
    }

    protected abstract fun doUpdateBanner()
    protected abstract fun doDeleteBanner()
    protected abstract fun doGetBanner(): BannerAd?
    private fun onConsentGiven(e: ConsentController) {
        reloadBanner()
    }

    private fun onScreenOff() {
        updatePause()
    }

    private fun onScreenOn() {
        updatePause()
    }

    /**
     * The stub covers the slot while paused, and the model listeners are disconnected so that
     * license, config and geo changes do not touch a paused banner; resume() reconnects them.
     */
    private fun pause() {
        print(DebugFlags.trace, "BannerController.pause()")
        doPause()
        doGetBanner()
        isStubVisible = true
        val model = YoModel
        model.licenseManager.onChange.disconnectAction(onLicenseChange)
        model.remoteConfig.onChange.disconnectAction(onRemoteConfigChange)
        model.locationManager.geoEvent.removeListener(onLocationManagerChange)
    }

    private fun reloadBanner() {
        doGetBanner()
        loadBanner()
    }

    /**
     * This mirrors pause(): listeners are reconnected first, the stub stays up unless an ad
     * already loaded, and updateBanner runs last to pick up changes missed while paused.
     */
    private fun resume() {
        print(DebugFlags.trace, "BannerController.resume()")
        val model = YoModel
        model.locationManager.geoEvent.addListener(onLocationManagerChange)
        model.licenseManager.onChange.connectAction(onLicenseChange)
        model.remoteConfig.onChange.connectAction(onRemoteConfigChange)
        doGetBanner()
        isStubVisible = if (isLoaded) false else true
        doResume()
        updateBanner()
    }

    /**
     * The banner counts as paused if the window is paused or stopped or the screen is off; only a
     * change of that state calls pause() or resume().
     */
    private fun updatePause() {
        val isPaused = if (isWindowPaused || isWindowStopped || !DisplayRotation.isScreenOn()) true else false
        if (this.isPaused == isPaused) return
        this.isPaused = isPaused
        if (isPaused) {
            pause()
        } else {
            resume()
        }
    }

    /**
     * Sale mode, for users who have not tried the introductory subscription, replaces the title
     * and adds a discount line, e.g. 30 formats into "Sale! {0}% off". The temporary-unlimited
     * flag then overrides only the title.
     */
    private fun updateStub() {
        var text = LocaleManager.translate("Remove ads")
        val model = YoModel
        var discountPercent = model.licenseManager.discountPercent
        val bottomText = if (model.licenseManager.isSaleMode && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
            text = LocaleManager.translate("Get Full Version")
            LocaleManager.format("Sale! {0}% off", discountPercent.toString())
        } else {
            ""
        }
        if (model.licenseManager.isTemporaryUnlimitedRu) {
            text = LocaleManager.translate("Advertising")
        }
        doUpdateStub(text, bottomText)
    }

    /**
     * Called when loading of the next ad fails.
     */
    protected fun adFailedToLoad() {
        if (isDisposing) return
        isLoaded = false
        isLoading = false
        isStubVisible = true
        isLastRequestFailed = true
        currentAdProviderIndex++
        if (currentAdProviderIndex > adProviderQueue.size - 1) {
            currentAdProviderIndex = 0
        }
        if (currentAdProviderIndex != startAdProviderIndex) {
            reloadBanner()
            return
        }
        // After a full cycle the repeater calls loadBanner on its intervals, using the start
        // provider.
        loadRepeater.start()
    }

    /**
     * Called when an ad has loaded.
     */
    protected fun adLoaded() {
        if (isDisposing) {
            return
        }
        isLoaded = true
        isLoading = false
        loadRepeater.stop()
        isLastRequestFailed = false
        // The provider that served is where the next start begins.
        AppOptions.setBannerAdProviderState(currentAdProvider?.id)
        if (!isPaused) isStubVisible = false
    }

    /**
     * isDisposing is set first, so late adLoaded or adFailedToLoad callbacks return early; the
     * repeater is stopped even if start() never ran.
     */
    fun dispose() {
        isDisposing = true
        loadRepeater.stop()
        if (!isRunning) return
        isRunning = false
        YoModel.ad.consentController
        val displayRotation: DisplayRotation = DisplayRotation
        displayRotation.onScreenOn.disconnectAction(this::onScreenOn)
        displayRotation.onScreenOff.disconnectAction(this::onScreenOff)
        // A load still in flight is torn down through deleteBanner.
        if (!isLoading) {
            doGetBanner()
        } else {
            deleteBanner()
        }

        // marks the window paused so that updatePause() can pause the banner
        isWindowPaused = true
    }

    protected abstract fun doLoadBanner()
    protected abstract fun doGetWindowWidth(): Int
    protected abstract fun doStubVisibleChange(visible: Boolean)
    protected abstract fun doUpdateStub(title: String?, bottomText: String?)
    protected abstract fun doUpdateBannerContainerHeight(height: Int)
    /**
     * When the saved provider id list no longer matches the queue, the saved start provider is
     * cleared. The reversed loop settles on the lowest matching index; with no match both indices
     * keep their values.
     */
    fun start() {
        isRunning = true
        val s = adProviderQueue.joinToString(",") { it.id }
        if (AppOptions.getBannerAdProviderIds() != s) {
            AppOptions.setBannerAdProviderIds(s)
            AppOptions.setBannerAdProviderState(null)
        }
        val startAdProviderId = AppOptions.getBannerAdProviderState()
        for (i in adProviderQueue.indices.reversed()) {
            if (adProviderQueue[i].id == startAdProviderId) {
                startAdProviderIndex = i
                currentAdProviderIndex = i
            }
        }
        YoModel.ad.consentController
        val displayRotation: DisplayRotation = DisplayRotation
        // Screen on/off both go to updatePause, which reads the screen state itself.
        displayRotation.onScreenOn.connectAction(this::onScreenOn)
        displayRotation.onScreenOff.connectAction(this::onScreenOff)
        updateBanner()
        updateStub()
        updatePause()
    }

    /**
     * checkThread guards the thread the clock's controller expects. isPortraitOnly is refreshed
     * from remote config, or forced on in debug, before sizing.
     */
    fun updateBanner() {
        Clock.getThreadController().checkThread()
        isPortraitOnly = YoModel.remoteConfig.getBoolean("hide_landscape_banner")
                || DebugFlags.isDebug
        doUpdateBanner()
        // The slot takes the banner's height while the banner shows, none otherwise.
        bannerSize = if (isVisible) adaptiveBannerSize else null
        // A 56 dp banner at density 3 gives 168 px; a hidden banner gives 0.
        bannerContainerHeight = ((bannerSize?.height ?: 0) * mpContext.resources.displayMetrics.density).toInt()
    }

    companion object {
        const val TRACE = false
        const val BANNER_ID = 1
    }

    /**
     * The queue is composed once, at construction; the retry callback skips when a load is already
     * running.
     */
    init {
        adProviderQueue = YoModel.ad.composeAdProviderQueue()
        val loadRepeater = RetryRepeater { if (!isLoading) loadBanner() }
        // Ten retry intervals, from 1 up to 20 * 60.
        loadRepeater.setIntervals(1, 2, 5, 10, 20, 40, 60, 2 * 60, 5 * 60, 20 * 60)
        this.loadRepeater = loadRepeater
    }
}
