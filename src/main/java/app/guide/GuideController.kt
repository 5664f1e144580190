/*
 * Runs at most one guide at a time and decides which one comes next. startFirstGuide, allowed
 * once, calls showNextGuide, which checks conditions in priority order and starts the first guide
 * that matches. startGuide cancels any running guide through requestFinish before starting the new
 * one, and Guide.finish clears currentGuide again. Listeners on finishEvent chain guides: the
 * location search leads to the screen swipe tutorial and then onFirstGuideDone, the inspector
 * tutorial leads to showFallbackGuide, and a guide ended with requestFinish breaks the chain.
 */
package app.guide

import app.analytics.Analytics2
import app.analytics.Logger
import device.DeviceInfo
import app.location2.LocationCache
import app.model.StoreConfig
import app.time.TimeUtils
import util.Interpolation
import app.window.AppWindow
import rs.core.d
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.severe
import yo.core.options.GeneralOptions
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.PelsaLixOptions
import yo.lib.mp.model.options.UiOptions

abstract class GuideController {

    companion object

    val window: AppWindow

	var currentGuide: Guide? = null

	private var completed: Boolean = false

    private var firstGuideStarted: Boolean = false

	private var inspectorStarted: Boolean = false

    protected abstract fun showLicensePromo(): Boolean

    protected abstract fun maybeShowPrompt(): Boolean

    protected abstract fun onFirstGuideDone()

    protected abstract fun canShowPromo(): Boolean

    /**
     * Runs when the location search guide ends. finishRequested is read before dismiss; a
     * cancelled guide, a restricted device or a finished tutorial stops here, otherwise the swipe
     * tutorial starts with swipeListener attached.
     */
    private val firstSwipeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            var guide = event as Guide
            var finishRequested = guide.finishRequested
            guide.dismiss()
            if (finishRequested) return
            if (DeviceInfo.isRestricted() || GeneralOptions.isTutorialFinished) return
            p("Initial TimeSwipeGuide()")
            var guide2 = ScreenSwipeTutorial(this@GuideController)
            guide2.launchRequested = true
            guide2.finishEvent.addListenerNow(swipeListener)
            this@GuideController.startGuide(guide2)
        }
    }

    private val swipeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            var guide = event as Guide
            var finishRequested = guide.finishRequested
            guide.dismiss()
            if (finishRequested) return
            onFirstGuideDone()
        }
    }

    private val inspectorListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            // A non-Guide event is logged and ignored; otherwise this listener clears currentGuide
            // itself before falling back.
            val currentGuide = event as? Guide
            if (currentGuide == null) {
                severe("Inspector tutorial was interrupted")
                return;
            }
            var finishRequested = currentGuide!!.finishRequested
            currentGuide!!.dismiss()
            this@GuideController.currentGuide = null
            if (finishRequested) return;
            this@GuideController.showFallbackGuide()
        }
    }

    /**
     * Returns true once a guide is started or a branch claims the turn (restricted device, license
     * promo, other promo), and false only when nothing applies.
     */
    private fun showNextGuide(): Boolean {
        val model = YoModel
        if (model.locationManager.getFixedHomeId() == null) {
            val guide = InitialLocationSearchGuide(this)
            guide.finishEvent.addListenerNow(firstSwipeListener)
            startGuide(guide)
            return true
        }

		if (DeviceInfo.isRestricted()) return true

        val now = TimeUtils.now()

        val options = GeneralOptions
        var isReminder = false
        // Example: last use at 1000 and now at 5184002000 differ by 5184001000, above the limit,
        // so the swipe reminder is armed while Interpolation still allows attempts, and the
        // counter is bumped once it does not.
        if (TimeUtils.isUnset(options.screenSwipeLastUseTimestamp)
                || now - options.screenSwipeLastUseTimestamp > 5184000000L
        ) {
            if (Interpolation.hasMoreAttempts(options.screenSwipeGuideRemindCounter)) {
                isReminder = true
            } else {
                options.screenSwipeGuideRemindCounter += 1
            }
        }

        if (!options.isTutorialFinished || isReminder) {
            p("First TimeSwipeGuide()")
            if (isReminder) Analytics2.logEvent("screen_swipe_reminder", null)
            val guide = ScreenSwipeTutorial(this)
            guide.setReminderEnabled(isReminder)
            guide.finishEvent.addListenerNow(swipeListener)
            startGuide(guide)
            return true
        }

        // With the HUD hidden and the open-any-landscape offer not seen, the launch guide starts
        // at index 1.
        if (!UiOptions.hud.isVisible && !options.isOpenAnyLandscapeSeen) {
			val guide = GuideLaunchController(this)
			guide.setIndex(1)
			guide.launchRequested = true
			startGuide(guide)
			return true
        }

        if (!options.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            startInspectorTutorial()
            return true
        }

        if (this.showLicensePromo()) return true

        val location = LocationCache.get(model.locationManager.homeLocationId)
        // The easter egg tutorial needs the home location's local time to pass isSeasonMatch, the
        // pelsaLix feature enabled and its welcome not yet seen.
        if (location.isSeasonMatch(TimeUtils.getTimeWithOffset(location.getTimeZone()), 4)) {
            if (window.glView.screen.landscapeController.pelsaLix.isEnabled && !PelsaLixOptions.isWelcomeSeen) {
                startGuide(EasterEggTutorial(this))
                return true
            }
        }

        if (RadarButtonGuide.shouldShowRadarGuide()) {
            val guide = RadarButtonGuide(this)
            startGuide(guide)
            return true
        }

        if (LandscapeDiscoveryGuide.isAvailable) {
            startGuide(LandscapeDiscoveryGuide(this))
            return true
        }

        if (canShowPromo()) return true

		if (GuideLaunchController.isAvailable) {
			val guide = GuideLaunchController(this)
            startGuide(guide)
            return true
        }

		val psiDisplayTimeStamp = AdsSettings.INSTANCE.psiDisplayTimestamp
		// True when a psi display time is set and lies less than 60000 before now; e.g. shown at
		// 50000 with now at 100000 gives 50000 < 60000, which blocks InstanceGuide.
		val isTimeoutPassed =
			!TimeUtils.isUnset(psiDisplayTimeStamp) && now - psiDisplayTimeStamp < 60 * 1000
		// InstanceGuide also needs a store build with support, the option enabled and at least 15
		// launches.
		if (StoreConfig.isInstanceGuideSupported() && options.isInstanceGuideEnabled()
			&& StoreConfig.isStoreBuild() && AppOptions.getLaunchCount() >= 15L && !isTimeoutPassed
		) {
			var guide = InstanceGuide(this)
			startGuide(guide)
			return true
        }

        // The result is not used, so the sale and report-weather checks still run after it.
        maybeShowPrompt()

        if (model.licenseManager.isSaleMode && model.licenseManager.isFree) {
            if (!model.billingModel.hasUserTriedIntroductorySubscription) {
                val nowTime = TimeUtils.now()
                val saleTimeStamp = options.lastSaleDate
                // A sale date of 0, or one more than 2592000000 before now, starts a new round:
                // the date becomes now and the sale offer's launch count and delta are set to 0
                // and 4.
                if (saleTimeStamp == 0L || saleTimeStamp + 2592000000L < nowTime) {
                    options.lastSaleDate = nowTime
                    GeneralOptions.setOfferLaunchCount("sale", 0L)
                    GeneralOptions.setOfferLaunchDelta("sale", 4L)
                }
                val saleDelay = GeneralOptions.getOfferLaunchCount("sale")
                // A stored count of -1 keeps SaleGuide hidden; a count of 5 shows it once the
                // launch count reaches 5.
                if (saleDelay != -1L && AppOptions.getLaunchCount() >= saleDelay) {
                    startGuide(SaleGuide(this))
                    return true
                }
            }
        }
	        if (ReportWeatherGuide.shouldShowReportWeatherGuide()) {
		        val guide = ReportWeatherGuide(this)
		        startGuide(guide)
		        return true
	        }
	        return false
    }

    protected open fun showFallbackGuide() {
        if (LandscapeDiscoveryGuide.isAvailable) {
            startGuide(LandscapeDiscoveryGuide(this))
            return
        }
    }

    fun stop() {
        completed = true
        currentGuide?.dismiss()
        currentGuide = null
    }

    fun clearCurrentGuide(guide: Guide) {
        // Only the current guide can clear itself, so a replaced guide finishing late leaves its
        // successor in place.
        if (this.currentGuide != guide) return
        this.currentGuide = null
    }

    fun startFirstGuide() {
        // A second call throws instead of restarting the sequence.
        if (firstGuideStarted) {
            throw IllegalStateException("startFirstGuide() called for the second time")
        }
        firstGuideStarted = true

        YoModel.ad.consentController
        if (StoreConfig.isStoreBuild()) {
            DeviceInfo.checkAvailability()
        }

        showNextGuide()
    }

    fun startGuide(guide: Guide) {
		d("GuideController", "startGuide: $guide")
		val currentGuide = this.currentGuide
        // The old guide's finish runs clearCurrentGuide while it is still current, so the
        // assignment below must come after it.
        if (currentGuide != null) {
            severe("startGuide(), currentGuide is not null, value=" + currentGuide + ", cancelled")
            currentGuide.requestFinish()
        }
        this.currentGuide = guide
        guide.start()
    }

	protected fun startInspectorTutorial() {
        // Only one inspector tutorial per controller; a repeat is logged, not thrown.
        if (inspectorStarted) {
            Logger.logException(IllegalStateException("Inspector tutorial was already started"))
            return
        }
        inspectorStarted = true
        val guide = InstanceGuide2(this)
        guide.finishEvent.addListenerNow(inspectorListener)
        startGuide(guide)
    }

	fun showDefaultGuide() {
		// Does nothing while a launch guide is already current.
		if (currentGuide is GuideLaunchController) return
		val guide = GuideLaunchController(this)
		guide.setIndex(1)
		guide.launchRequested = true
		startGuide(guide)
	}

    constructor(window: AppWindow) {
        this.window = window
    }
}
