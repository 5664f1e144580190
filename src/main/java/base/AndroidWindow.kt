/*
 * Adapts the shared AppWindow to Android. It keeps the hosting fragment and context, builds the
 * Android banner, popup-ad, sound-source and debug collaborators the base class asks for, and
 * reacts to the window lifecycle hooks. Work on the GL scene is posted to glThreadController, and
 * work on views, dialogs and activities is posted back to Clock.mainThread, so many paths hop
 * between the two threads and recheck isDisposed after a hop. onInitContent wires license changes,
 * weather refresh, one-time digest upgrades and the splash ad; onSessionStart counts down
 * landscape trials; onDisposeHook releases everything in a fixed order. The companion helpers take
 * the window as a parameter and serve as the bodies of the posted lambdas.
 */
package base

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.activity.GameMode
import app.activity.StoragePermissionWizard
import app.analytics.Logger
import app.banner.AdBannerController
import app.bitmap.BitmapCache
import app.debug.YoActivityInput
import app.debug.MainFragment
import app.debug.TestController
import app.debug.NotificationIntents
import app.guide.GuideController
import app.host.Host
import app.landscape.fix.LandscapeMigrationTask
import app.locale.LocaleManager
import app.location2.LocationCache
import yo.lib.mp.model.options.SoundOptions
import app.startup.LandscapeTrialGuide
import app.startup.StartupPromoChooser
import app.time.TimeUtils
import app.window.AppWindow
import app.window.ReportBuilder
import app.window.ScreenPresenter
import landscape4.LandscapeContext
import landscape.view.LandscapeGlView
import platform.ExecutionMode
import runtime.Clock
import debug.DebugFlags
import promo2.SceneCycler
import provider.ProviderRegistry
import rs.core.event.ActionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import rs.core.severe
import xb.DialogBase
import yo.activity.MainActivity
import yo.app.MainWizardHost
import yo.app.view.ads.AndroidBannerController
import yo.app.view.ads.AndroidSimpleNativePopupAdController
import yo.app.view.ads.PopupAdController
import yo.core.options.GeneralOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.DebugOptions

/**
 * Subclasses supply onWindowShown, requestPermissions and onOrientationChanged. container and
 * fragment are lateinit and must be assigned before any member that reads them, such as activity,
 * splashController or the photo actions.
 */
abstract class AndroidWindow(
    context: Context,
    val androidView: View,
    clientItem: String
) : AppWindow(clientItem) {
    lateinit var container: ViewGroup
    /**
     * Assigned only by subclasses. goBack checks isInitialized before using it, and several
     * members either cast it to MainFragment or skip their work when it is some other fragment.
     */
    lateinit var fragment: Fragment
        protected set
    val context: Context = context

    /**
     * Holds the banner controller attached by startLoadingTask so that onDisposeHook can detach
     * it.
     */
    private var loadingTask: AdBannerController? = null

    /**
     * Set by onHostLoaded right before hostLoadedEvent is emitted.
     */
    private var hostLoaded = false
    val hostLoadedEvent = ActionSignal()

    /**
     * Read by onInitContent to decide on the splash ad; showSplashAd clears it, so one request
     * shows at most one splash.
     */
    var splashAdRequested = false
    private val resetEvent = ActionSignal()
    /**
     * -1 means no hold. Otherwise it is a time until which refreshWeatherIfNeeded skips the
     * downloads. onNewIntent sets it for notification intents and onResumeHook clears it once the
     * time has passed.
     */
    private var intentTimestamp = -1L
    /**
     * Both controllers are created on first use by their getters and are kept until disposal.
     */
    private var guideController: SceneCycler? = null
    private var popupAdController: PopupAdController? = null
    /**
     * Kept in a field so that the same function object is passed to both connectAction and
     * disconnectAction.
     */
    private val licenseChangeListener: () -> Unit = { onLicenseChange(this) }
    private val wizardListener = WizardListener()

    /**
     * Runs during construction, so the wizard host and input parser exist before any lifecycle
     * hook.
     */
    init {
        setWizardHost(MainWizardHost(this))
        inputParser = YoActivityInput()
    }

    /**
     * Reads the count on the calling thread and passes only the value to the GL thread, where
     * applyLimitedDays writes it into the landscape session unless the window is disposed.
     */
    private fun updateLimitedDaysCount() {
        val count = YoModel.licenseManager.limitedDaysCount
        glThreadController.post { applyLimitedDays(this, count) }
    }

    /**
     * Runs through onLicenseChange, which already skips disposed windows; the posted layout
     * refresh checks isDisposed again because disposal can happen before the GL thread runs it.
     */
    private fun onLicenseChanged() {
        updateLimitedDaysCount()
        glThreadController.post(object : ExecutionMode {
            override fun run() {
                if (isDisposed) {
                    return
                }
                glView2.screen.refreshLayout()
            }
        })
    }

    /**
     * Reused until onDisposeHook disposes and nulls it. onLandscapeSwitchHook only uses an
     * existing controller and never creates one through here.
     */
    private fun getPopupAdController(): PopupAdController {
        var controller = popupAdController
        if (controller == null) {
            controller = PopupAdController(this)
            popupAdController = controller
        }
        return controller
    }

    /**
     * The splash ad is skipped when it is disabled in debug options, while a guide is shown,
     * or while the native splash ad is not loaded and the "buy unlimited" offer is still within its timeout.
     */
    private fun shouldSkipSplashAd(): Boolean {
        if (DebugOptions.isSplashAdsDisabled) return true
        if (pauseCount == 1 && surfaceSource.currentGuide != null) return true
        val nativeSplashAdOwner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        if (!nativeSplashAdOwner.isLoaded()) {
            val buyUnlimitedTimestamp = AdsSettings.INSTANCE.psiBuyUnlimitedTimestamp
            val timeoutSec = YoModel.remoteConfig.getLongParameter("psi_buy_unlimited_timeout_sec")
            // Example: with a timeout of 600 s and a buy-unlimited timestamp T, the splash is
            // skipped until T + 600000 ms. An undefined timestamp never causes a skip.
            if (!TimeUtils.isUndefined(buyUnlimitedTimestamp) &&
                TimeUtils.getCurrentTime() < buyUnlimitedTimestamp + timeoutSec * 1000L
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Used by onPreloadHook to advance scenes when DebugFlags.autoCycleScenes is on.
     */
    fun getGuideController(): SceneCycler {
        var cycler = guideController
        if (cycler == null) {
            cycler = SceneCycler(this)
            guideController = cycler
        }
        return cycler
    }

    /**
     * Posts the flip of glView2.ui.isExpanded to the GL thread, so two quick calls cancel each
     * other out.
     */
    fun requestLandscapeToggle() {
        glThreadController.post { toggleLandscapeFlag(this) }
    }

    /**
     * Asserts the main thread. The order is volume (only when pauseCount is 2), limited days, the
     * license listener (disconnected in onDisposeHook), weather, one-time upgrades, the popup
     * controller, then the splash. onCreated is emitted last, after all of it.
     */
    override fun onInitContent() {
        Clock.mainThread.assertThread()
        if (pauseCount == 2) {
            val volume = SoundOptions.volume
            soundManager.volume = volume
        }
        updateLimitedDaysCount()
        YoModel.licenseManager.onChange.connectAction(licenseChangeListener)
        refreshWeatherIfNeeded()
        val options = GeneralOptions.instance
        // Each flag is set before discardDigests, so each upgrade runs once per install. An
        // install with version code 400 and both flags false runs both blocks and discards digests
        // twice.
        if (options.installVersionCodeInt < 461 && !options.isWerePhotoLandscapesUpgraded) {
            options.isWerePhotoLandscapesUpgraded = true
            discardDigests()
        }
        if (options.installVersionCodeInt < 535 && !options.isWereRegionsUpgraded) {
            print("Upgrading regions")
            options.isWereRegionsUpgraded = true
            discardDigests()
        }
        if (pauseCount == 1 && !DebugOptions.isSplashAdsDisabled) {
            getPopupAdController().start()
        }
        // The splash needs a pending request, a window that is neither paused nor finishing, and
        // no skip reason.
        if (splashAdRequested && !isPaused && !isFinishing && !shouldSkipSplashAd()) {
            showSplashAd()
        }
        onCreated.emit()
    }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached.
     */
    val activity: Activity
        get() = fragment.requireActivity()

    /**
     * Preloading is ready only in portrait; a landscape configuration returns false.
     */
    override val isPreloadReady: Boolean
        get() = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Stores the task in preloadTask, which onPreloadHook later requires. Each landscape context
     * the task reports ready goes to processItem, which registers package providers for it.
     */
    override fun onInitNative() {
        print("AndroidWindow.doCreate(), before create preload task")
        val task = PreloadTask(this)
        task.setContextReadyCallback { processItem(it) }
        preloadTask = task
    }

    /**
     * The cast throws ClassCastException if glView is not a LandscapeGlView.
     */
    val glView2: LandscapeGlView
        get() = glView as LandscapeGlView

    override fun createBannerController(): BannerController {
        return AndroidBannerController("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", context, androidView)
    }

    override fun createSoundSource(): GuideController {
        return StartupPromoChooser(this)
    }

    /**
     * Only a MainFragment takes or picks photos. Other fragments, and sources other than camera or
     * gallery, are ignored.
     */
    override fun onNativeUiAction(imageSource: ScreenPresenter.PhotoSource) {
        val fragment = fragment as? MainFragment ?: return
        if (imageSource === ScreenPresenter.PhotoSource.CameraSource) {
            fragment.takePhoto()
        } else if (imageSource === ScreenPresenter.PhotoSource.GallerySource) {
            fragment.pickPhoto()
        }
    }

    /**
     * Given to the host activity's Back on the main thread, as the system Back button is (the
     * fragment goes back to live time first, then leaves).
     */
    override fun goBack() {
        Clock.mainThread.post {
            // A window without a fragment (the dream's) has no activity to go back in.
            if (!isDisposed && ::fragment.isInitialized) {
                fragment.activity?.onBackPressed()
            }
        }
    }

    /**
     * Precondition: fragment is a MainFragment, otherwise the cast throws. The same holds for
     * getDebugWindow.
     */
    override fun createNativePopupAd(): NativePopupAdController {
        return AndroidSimpleNativePopupAdController(fragment as MainFragment)
    }

    override fun getDebugWindow(): TestController = (fragment as MainFragment).testController

    fun fireResetEvent() {
        resetEvent.emit()
    }

    override  fun createSurfaceSource(): ReportBuilder {
        return DebugInfoProvider(this)
    }

    /**
     * Example: a notification intent at time T holds weather refresh until T + 300000 ms (five
     * minutes). Any other intent clears the hold.
     */
    fun onNewIntent(intent: Intent) {
        intentTimestamp = -1L
        if (NotificationIntents.isFirebaseNotification(intent)) {
            intentTimestamp = TimeUtils.getCurrentTime() + 300000L
        }
    }

    /**
     * onDetach runs first, while the fragment still stands. A window that was never created only
     * runs the base dispose. Otherwise the session, GL view and sound are disposed only if they
     * were created, controllers and the atlas are released and nulled, and the license listener is
     * disconnected before the base dispose.
     */
    override fun onDisposeHook() {
        if (AppWindow.logEnabled) print("YoWindow.dispose(), this=$this")
        onDetach()
        if (!isCreated) {
            super.onDisposeHook()
            return
        }
        if (isContentCreated) {
            landscapeSession.dispose()
        }
        loadingTask?.detach()
        loadingTask = null

        popupAdController?.dispose()
        popupAdController = null
        nativePopupAdController?.dispose()
        nativePopupAdController = null
        textureAtlas?.release()
        textureAtlas = null
        YoModel.licenseManager.onChange.disconnectAction(licenseChangeListener)
        if (isContentCreated) {
            glView2.dispose()
        }
        if (isSoundCreated) {
            soundManager.dispose()
        }
        // Posts a main-thread check that reports leftover cached bitmaps in debug mode when no
        // activity is resumed.
        scheduleBitmapCheck()
        super.onDisposeHook()
    }

    /** The splash over the window's view, made on first use; the preload pauses it while it asks for permissions. */
    val splashController by lazy { app.ui.SplashController(fragment.requireView().findViewById(yo.app.R.id.splash_view)) }

    /** Where the GL surface's debug output goes: the app log. */
    fun getDebugLogger(): (String) -> Unit = { message -> rs.core.print(message) }

    /**
     * Example: with psi_display_timeout_sec 3600 and a last display at T, this is true once the
     * time exceeds T + 3600000 ms. It is always true while no display time has been recorded.
     */
    fun isPsiDisplayExpired(): Boolean {
        val time = TimeUtils.getCurrentTime()
        val duration = (YoModel.remoteConfig.getLongParameter("psi_display_timeout_sec") * 1000L)
        val lastDisplayTime = AdsSettings.INSTANCE.psiDisplayTimestamp
        return TimeUtils.isUndefined(lastDisplayTime) || time > lastDisplayTime + duration
    }


    /**
     * Requires the preloadTask set in onInitNative. A missing UI atlas is logged and recorded but
     * does not stop the preload; a landscape without info fails check with IllegalStateException.
     * The window landscape's change handler and alarm click are then routed to the guide and the
     * alarm list.
     */
    override fun onPreloadHook() {
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        if (task.uiAtlasTask.atlas == null) {
            severe("uiAtlas is null")
            Logger.instance.recordException(IllegalStateException("uiAtlas is null"))
        }
        val landscape = task.getLandscape()
        check(landscape.info != null) { "landscape.info is null, landscape=$landscape, landscape.isDisposed()=${landscape.isDisposed}, landscape.isInitialised()=${landscape.isInitialized}" }
        val windowLandscape = glView.ui.windowLandscape
        windowLandscape.setOnChangeHandler { landscapeId, v -> notifyLandscapeChange(this, landscapeId, v) }
        windowLandscape.onAlarmClick.add { launchAlarmList(this) }
        if (DebugFlags.autoCycleScenes) {
            getGuideController().advance()
        }
    }

    /**
     * Answers a Back press through callback, where true means handled. Checked on the main thread:
     * an open model whose game controller consumes Back, then edit-landscape mode, whose
     * controller decides. Otherwise the GL thread closes an open drawer and answers true, or
     * answers false, and the answer is posted back to the main thread.
     */
    fun invokeCallbackWithCheck(callback: (Boolean) -> Unit) {
        Clock.mainThread.assertThread()
        if (isModelOpen) {
            if (gameController.handleBackPressed()) {
                callback.invoke(true)
                return
            }
        }

        if (windowMode === AppWindow.WindowMode.EDIT_LANDSCAPE) {
            callback.invoke(editLandscapeController.onBackAction())
            return
        }
        glThreadController.post {
            invokeCallbackWithCheck(this, callback)
        }
    }


    /**
     * Skipped when pauseCount is 2 or for fragments other than MainFragment. Trial days are
     * counted down by one per session start once more than 24 h have passed since trialTimestamp,
     * even if several days passed.
     */
    override fun onSessionStart() {
        if (pauseCount == 2) return
        if (fragment !is MainFragment) return
        val model = YoModel
        val locationManager = model.locationManager
        val landscapeManager = model.landscapeManager
        val licenseManager = model.licenseManager

        val locationId = locationManager.selectedLocationId
        val landscapeId: String = landscapeManager.findLandscapeIdForLocationId(locationId)
        // A location set to the "#random" landscape id is not tracked.
        if (landscapeId == "#random") {
            return
        }
        val resolvedLandscapeId = model.landscapeManager.resolveLandscapeId(landscapeId)
        val landscapeInfo = LandscapeInfoCollection.getOrNull(resolvedLandscapeId)
        if (landscapeInfo == null) {
            val logger = Logger.instance
            logger.setCustomKey("landscapeId", resolvedLandscapeId)
            logger.recordException(IllegalStateException("doNotifyLandscapeTrialIfRequired(), landscape not found, skipped"))
            return
        }
        // A premium landscape is counted as a trial only on a free license, and a native one only
        // when not all native landscapes are allowed.
        val complimentary = licenseManager.isFree
                && landscapeInfo.isPremium
                && (!landscapeInfo.isNative || !licenseManager.allNativeLandscapesAllowed())

        if (complimentary && !DebugOptions.isLandscapesLockingDisabled) {
            // Once the counter reaches 0 with a recorded timestamp, later sessions return here, so
            // the expiry guide is shown once.
            if (landscapeInfo.trialDaysCounter == 0 && !TimeUtils.isUndefined(landscapeInfo.trialTimestamp)) {
                return
            }
            var trialDaysCounter = landscapeInfo.trialDaysCounter
            var notify = false
            if (trialDaysCounter < 0) {
                Logger.instance.recordException(IllegalStateException("trialDaysCounter is negative, fixed"))
                trialDaysCounter = 0
            }
            val trialTimestamp = landscapeInfo.trialTimestamp
            val now = Clock.now()
            // Example: counter 3 with a timestamp 25 h old gives 2, timestamp now, and a
            // notification unless the trial is rewarded. Counter 1 gives 0, and the zero rule
            // below notifies. A first session only stamps now and notifies.
            if (!TimeUtils.isUndefined(trialTimestamp)) {
                val delta = now - trialTimestamp
                if (delta > 24 * 60 * 60 * 1000L && trialDaysCounter > 0) {
                    trialDaysCounter--
                    landscapeInfo.trialDaysCounter = trialDaysCounter
                    landscapeInfo.trialTimestamp = now
                    if (trialDaysCounter != 0 && !landscapeInfo.isRewardedTrial) {
                        notify = true
                    }
                }
            } else {
                notify = true
            }
            // A timestamp in the future is reset to now, so the 24 h delta cannot stay negative.
            if (TimeUtils.isUndefined(trialTimestamp) || trialTimestamp > now) {
                landscapeInfo.trialTimestamp = now
            }
            landscapeInfo.trialDaysCounter = trialDaysCounter
            landscapeInfo.apply()
            if (trialDaysCounter == 0) {
                notify = true
            }
            print("${if(landscapeInfo.hasManifest) landscapeInfo.manifest.name else "?"}" + ", oldTimestamp=" + TimeUtils.formatDateTime(trialTimestamp) + ", trialDaysCounter=" + landscapeInfo.trialDaysCounter + ", notify=" + notify)
            if (notify) {
                // firstShow is true only when the trial had no timestamp before this session.
                showGuideForLandscape(resolvedLandscapeId, TimeUtils.isUndefined(trialTimestamp))
            }
        }
    }


    /**
     * Throws IllegalStateException if the id is not in LandscapeInfoCollection. firstShow marks
     * the guide busy before the chooser starts it.
     */
    private fun showGuideForLandscape(id: String, firstShow: Boolean) {
        val info = LandscapeInfoCollection.getOrNull(id)
                ?: throw IllegalStateException("Required value was null.")
        val chooser = surfaceSource as StartupPromoChooser
        val guide = LandscapeTrialGuide(chooser, info.id)
        guide.isBusy = firstShow
        chooser.startGuide(guide)
    }

    override fun onPauseHook() {}

    /**
     * The expired hold is cleared before the refresh, so a resume more than five minutes after a
     * notification intent downloads weather again.
     */
    override fun onResumeHook() {
        if (intentTimestamp != -1L) {
            if (TimeUtils.getCurrentTime() > intentTimestamp) {
                intentTimestamp = -1L
            }
        }
        if (isModelOpen) {
            refreshWeatherIfNeeded()
        }
    }

    /**
     * Undoes onStopContentHook. The surface and stage resume at once; endPause is posted only when
     * a stop began a pause, so beginPause and endPause stay paired.
     */
    override fun onStartContentHook() {
        glView2.glSurfaceView.onResume()
        glView.getStageNode().setPaused(false)
        if (landscapePaused) {
            landscapePaused = false
            glThreadController.post { if (!isDisposed) glView.ui.windowLandscape.endPause() }
        }
    }

    /** The landscape holds a pause while the window is stopped, so its parts' timers and actors wait. */
    private var landscapePaused = false

    /**
     * The wake-lock extra is applied only when pauseCount is not 2 and a MainFragment sits in a
     * MainActivity. The attached controller is kept for detach in onDisposeHook.
     */
    fun startLoadingTask() {
        val controller = AdBannerController(this)
        if (pauseCount != 2) {
            if (fragment is MainFragment) {
                val activity: FragmentActivity = (fragment as MainFragment).requireActivity()
                if (activity is MainActivity) {
                    controller.setVisibleExtra(activity.isWakeLockHeld())
                }
            }
        }
        controller.attach()
        loadingTask = controller
    }

    fun onHostLoaded() {
        if (AppWindow.logEnabled) print("YoWindow.onHostLoaded()")
        hostLoaded = true
        hostLoadedEvent.emit()
    }

    /**
     * The stage pauses at once. beginPause runs on the GL thread, and glSurfaceView.onPause is
     * reached through the GL thread and then the main thread.
     */
    override fun onStopContentHook() {
        glView.getStageNode().setPaused(true)
        landscapePaused = true
        glThreadController.post { if (!isDisposed) glView.ui.windowLandscape.beginPause() }
        glThreadController.post { pauseGlIfNeeded(this) }
    }

    /**
     * Requests a popup only from a controller that getPopupAdController has already created.
     */
    override fun onLandscapeSwitchHook() {
        popupAdController?.requestShow()
    }

    fun onAlarmRequested() {
        onWindowShown()
    }

    /**
     * Skip only closes the dialog. Save starts the storage-permission wizard through
     * saveLandscapeOnClick, and its result reaches wizardListener. Requires a MainFragment.
     */
    fun showSaveLandscapeDialog() {
        val context = fragment.requireContext()
        val builder = AlertDialog.Builder(context)
        val title = LocaleManager.getString("Would you like to save the landscape?")
        builder.setMessage(LocaleManager.getString("Keep the landscape even if YoWindow is uninstalled."))
        builder.setTitle(title)
        builder.setNegativeButton(LocaleManager.getString("Skip"), null)
        builder.setPositiveButton(LocaleManager.getString("Save") + "...") { dialog, which ->
            saveLandscapeOnClick(this, dialog, which)
        }
        val dialog = builder.create()
        dialog.show()
    }

    protected abstract fun onWindowShown()

    abstract fun requestPermissions(permissions: Array<String>, callback: DialogBase)
    abstract fun onOrientationChanged(orientation: Int)

    /** Fired when the host that shows the window stops it (the dream service's stop). */
    val stopEvent = ActionSignal()

    /** A touch or key of the user on the window. */
    open fun onUserInteraction() {
    }

    open fun requestLocationPermission(requestCode: Int) {
    }

    /**
     * Casts each event to StoragePermissionWizard.Result. Whatever the result, the migration task
     * starts whenever isMoveNeeded is true; the result is only logged.
     */
    class WizardListener : ObjectEventListener<Any> {
        override fun onEvent(props: Any) {
            onWizardFinished(props as StoragePermissionWizard.Result)
        }

        fun onWizardFinished(value: StoragePermissionWizard.Result) {
            print("Wizard finished, result=" + value.value)
            if (LandscapeMigrationTask.isMoveNeeded()) {
                LandscapeMigrationTask().start()
            }
        }
    }

    /**
     * No download happens while onNewIntent's hold is set.
     */
    private fun refreshWeatherIfNeeded() {
        if (intentTimestamp != -1L) {
            return
        }
        refreshCurrentWeather()
        refreshForecastWeather()
    }

    /**
     * Example: with a timeout of 1800000 ms and a last update 2400000 ms ago, an update task
     * starts with 300000 ms as its second argument. A timeout of -1 or an undefined update time
     * skips it. refreshCurrentWeather applies the same rule to current weather.
     */
    private fun refreshForecastWeather() {
        val timeout = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("forecast")
        if (timeout == -1L) return
        val forecastWeather = landscapeSession.locationModel.weather.forecast
        val now = TimeUtils.getCurrentTime()
        val lastTime: Long = forecastWeather.updateTime
        if (TimeUtils.isUndefined(lastTime)) return
        if (timeout < now - lastTime) {
            forecastWeather.createUpdateTask(false, 5 * 60000L, false).start()
        }
    }

    private fun refreshCurrentWeather() {
        val timeout: Long = YoModel.remoteConfig.getWeatherDownloadOnUserEntranceTimeoutMs("current")
        if (timeout == -1L) return
        val weather = landscapeSession.locationModel.weather.current
        val now = TimeUtils.getCurrentTime()
        val lastTime: Long = weather.lastUpdateTime
        if (TimeUtils.isUndefined(lastTime)) return
        if (timeout < now - lastTime) {
            weather.loadWeatherTask(false, 5 * 60000L, false).start()
        }
    }

    /**
     * The display time is recorded and the request cleared first. A loaded native splash wins.
     * Otherwise, unless isTemporaryUnlimitedRu, the interstitial shows and the buy-unlimited time
     * is recorded, which starts the window that shouldSkipSplashAd checks.
     */
    private fun showSplashAd() {
        AdsSettings.INSTANCE.timestampPsiDisplay()
        splashAdRequested = false
        if (YoModel.ad.nativeSplashOwner.isLoaded()) {
            getOrCreateNativePopupAd().openDialog { }
            return
        }
        if (YoModel.licenseManager.isTemporaryUnlimitedRu) return
        getPopupAdController().showYoInterstitial {  }
        AdsSettings.INSTANCE.timestampPsiBuyUnlimited()
    }

    /**
     * requireServer is called on every cached location, and listeners are notified once after the
     * loop rather than per location.
     */
    private fun discardDigests() {
        print("YoWindow.discardDigestsForAllLocations()...")
        for (info in LocationCache.infos.entries) {
            val location = info.value.requireServer()
            print("digest discarded: ${location.id}, ${location.name}")
            location.invalidateDigest()
        }
        LocationCache.notifyChanged()
    }

    /**
     * The helpers take the window as wnd; those reached after a thread hop, such as
     * applyLimitedDays and onLicenseChange, first return when it is disposed.
     */
    companion object {
        private fun applyLimitedDays(wnd: AndroidWindow, count: Int) {
            if (wnd.isDisposed) {
                return
            }
            wnd.landscapeSession.licenseModel.limitedDays.update(count)
        }

        private fun toggleLandscapeFlag(wnd: AndroidWindow) {
            wnd.glView2.ui.isExpanded = !wnd.glView2.ui.isExpanded
        }

        private fun saveLandscapeOnClick(wnd: AndroidWindow, dialog: DialogInterface?, which: Int) {
            val fragment = wnd.fragment as MainFragment
            val controller = fragment.activityResultController
            val wizard = StoragePermissionWizard(wnd.fragment, controller)
            wizard.resultEvents.addListenerDeferred(wnd.wizardListener)
            wizard.start(GameMode.SAVE_LANDSCAPE)
        }

        private fun onLicenseChange(wnd: AndroidWindow) {
            if (wnd.isDisposed) return
            wnd.onLicenseChanged()
        }

        private fun scheduleBitmapCheck() {
            Clock.mainThread.post { checkBitmapLeak() }
        }

        /**
         * Reports only in debug mode, with no resumed activity and a non-empty cache, writing the
         * dump both to the log and to a custom key.
         */
        private fun checkBitmapLeak() {
            if (DebugFlags.isDebugMode && !Host.shared.hasResumedActivities()) {
                if (!BitmapCache.hasItems()) {
                    return
                }
                print(
                        """
        BitmapManager...
        ${BitmapCache.dump()}
        """.trimIndent()
                )
                Logger.instance.setCustomKey("items", BitmapCache.dump())
                severe("YoWindow.dispose() Items left in BitmapManager")
            }
        }

        private fun processItem(cnx: LandscapeContext) {
            ProviderRegistry.instance.registerPackageProviders(cnx)
        }

        /**
         * Non-main fragments get no guide; v is passed on as firstShow.
         */
        private fun notifyLandscapeChange(wnd: AndroidWindow, landscapeId: String, v: Boolean) {
            if (wnd.fragment !is MainFragment) return
            wnd.showGuideForLandscape(landscapeId, v)
        }

        private fun launchAlarmList(wnd: AndroidWindow) {
            Clock.mainThread.post { openAlarmList(wnd) }
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP reuses a running AlarmListActivity and finishes the activities
         * above it instead of stacking another one.
         */
        private fun openAlarmList(wnd: AndroidWindow) {
            val intent = Intent(wnd.context, AlarmListActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            wnd.context.startActivity(intent)
        }


        /**
         * The disposed check happens on the GL thread before the hop to the main thread that
         * pauses the surface.
         */
        private fun pauseGlIfNeeded(wnd: AndroidWindow) {
            if (wnd.isDisposed) return
            Clock.mainThread.post { pauseGlView(wnd) }
        }

        private fun pauseGlView(wnd: AndroidWindow) {
            wnd.glView2.glSurfaceView.onPause()
        }

        /**
         * Runs on the GL thread. An open drawer is closed and Back counts as handled; either
         * answer is delivered on the main thread.
         */
        private fun invokeCallbackWithCheck(wnd: AndroidWindow, callback: (Boolean) -> Unit) {
            val drawer = wnd.glView.ui.navigation.drawer
            if (drawer.isOpen()) {
                drawer.close()
                Clock.mainThread.post { invokeTrue(callback) }
                return
            }
            Clock.mainThread.post { invokeFalse(callback) }
        }

        private fun invokeTrue(callback: (Boolean) -> Unit) {
            callback.invoke(true)
        }

        private fun invokeFalse(callback: (Boolean) -> Unit) {
            callback.invoke(false)
        }

    }

    /** Shows the window's location again after it was changed from outside the landscape (the TV navigation). */
    open fun refreshContent() {
    }

    /** First step of dispose, while the fragment still stands: a subclass drops its fragment listeners here. */
    open fun onDetach() {
    }

    /** The host asks for a full-screen mode; the plain window has none to apply. */
    open fun applyImmersiveMode(mode: Int) {
    }
}
