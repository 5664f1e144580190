/*
 * Shows a startup dialog for one landscape's trial, and onStart picks one of three flows from the
 * landscape's trial state. The trial-over flow offers a rewarded video, a landscape picker and a
 * reset. Resetting clears the trial fields and moves the session location and the geo location off
 * this landscape to a default one. The unlocked message finishes the guide when dismissed, and the
 * paid-landscape offer finishes it on a state change; both check finishRequested first.
 */
package app.startup

import base.AndroidWindow
import app.guide.Guide
import runtime.Clock
import app.locale.LocaleManager
import app.analytics.Logger
import app.debug.MainFragment
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.lib.mp.ui.MessageDialog
import app.host.Host
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeTrialGuide(host: StartupPromoChooser, private val landscapeId: String) : Guide(host) {
    @JvmField
    var isBusy = false

    /**
     * Clears the trial timestamp and rewarded flag only when no trial days remain. It then
     * switches the root location and the geo location to the default landscape wherever either
     * uses this one, and pulses the location worker in every case. The cast and checkNotNull throw
     * if the landscape info or the main location info is missing.
     */
    private fun resetTrialForLandscape() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        if (info.getTrialDaysCounter() == 0) {
            info.setTrialTimestamp(0L)
            info.setRewardedTrial(false)
        }

        val locationManager = Host.shared.model.locationManager
        val location2 = checkNotNull(controller.landscapeSession.location.mainInfo)
        val rootLocation = location2.rootLocation
        if (rootLocation.landscapeId == landscapeId) {
            // fall back to the default landscape
            rootLocation.landscapeId = "com.yowindow.village"
            rootLocation.apply()
            location2.getDelta().landscape = true
            location2.apply()
        }
        val geoLocation = locationManager.geoLocation
        if (geoLocation.landscape == landscapeId) {
            geoLocation.landscape = "com.yowindow.village"
            geoLocation.flushDelta()
        }
        locationManager.pulseWorker()
    }

    private fun showTrialOverDialog() {
        val controller = controller as AndroidWindow
        val guide = this
        val mainFragment = controller.fragment as MainFragment
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))

        val feature = controller.nativeUi.isAvailable(LocaleManager.getString("Landscape trial period is over"), null, 1)

        feature.hasTrial = true
        feature.fullVersionLabel = LocaleManager.getString("Unlock landscape")
        feature.refresh()

        feature.lockMessage = LocaleManager.unlockText(3)

        // Result ids 6, 2 and 5 take the reset path. Any other id is treated as a reward outcome:
        // trial mode is updated from whether the ad was watched, the trial restarts at Clock.now,
        // and the unlocked message follows, whose dismissal finishes the guide.
        feature.rewardCallback = { result ->
            if (result.id == 6 || result.id == 2 || result.id == 5) {
                guide.resetTrialForLandscape()
            } else {
                LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(info, result.wasAdWatched())
                info.setTrialTimestamp(Clock.now)
                info.apply()
                guide.showUnlockedMessage()
            }
        }
        feature.isShowCloseButton = false
        feature.isClosable = false
        feature.canShow = true
        feature.subscriptionTitle = LocaleManager.getString("Select a landscape")
        // Hides the feature while the landscape organizer is open, and the before and after
        // native-window hooks bracket the organizer on both result paths. A null selection shows
        // the feature again. A picked landscape clears exhausted trial fields, without touching
        // locations, and finishes the feature.
        feature.onPrimaryAction = {
            feature.applyState(false)
            p("notifyTrialIsOver(), before native-window open")
            mainFragment.onBeforeNativeWindowOpen2()
            mainFragment.landscapeOrganizerController.openLandscapeOrganizer2(null) { result ->
                if (result.selectedLandscapeId == null) {
                    feature.applyState(true)
                } else {
                    if (info.getTrialDaysCounter() == 0) {
                        info.setTrialTimestamp(0L)
                        info.setRewardedTrial(false)
                    }
                    feature.finish()
                }
                mainFragment.onAfterNativePopupClosed2()
            }
        }
        // The buy action goes through onCancelClick, so it resets the trial and the locations just
        // like the reset result ids.
        feature.onBuy = {
            guide.onCancelClick(guide)
        }

        feature.startFeature {
            guide.onStartIgnored()
        }
    }

    private fun onCancelClick(guide: LandscapeTrialGuide) {
        guide.resetTrialForLandscape()
    }

    private fun onStartIgnored() {
    }

    /**
     * Without a loaded manifest the offer is still shown, after an exception is logged, titled "?"
     * and with no cover id. daysLeft takes the raw trial day counter, which onStart has already
     * checked is not 0 on this path.
     */
    private fun showPaidLandscapeDialog() {
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        var landscapeTitle: String
        var coverId: String? = null
        if (landscapeInfo.hasManifest) {
            val landscapeName = checkNotNull(landscapeInfo.manifest.name)
            landscapeTitle = LocaleManager.getString(landscapeName)
            coverId = landscapeInfo.manifest.coverId
        }
        else {
            Logger.instance.logException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            landscapeTitle = "?"
        }

        val text = LocaleManager.formatString("\"{0}\" landscape is a part of Full Version.", landscapeTitle) + " " + LocaleManager.getString("However, you can try it now.")
        val feature = controller.nativeUi.isAvailable(landscapeTitle, text, 1)

        feature.fullVersionLabel = LocaleManager.getString("Unlock landscape")
        feature.productId = LocaleManager.getString("All the landscapes available in Full Version of YoWindow")
        feature.canShow = false
        feature.trialLabel = coverId
        feature.daysLeft = landscapeInfo.getTrialDaysCounter()

        feature.startFeature {
            onStartIgnored()
        }
        // The guide finishes on a state change; the finishRequested check keeps a repeated event
        // from calling finish again.
        feature.stateChanged.addListener(object : ObjectEventListener<Any> {
            override fun onEvent(e: Any) {
                if (finishRequested) return
                finish()
            }
        })
    }

    /**
     * Uses the same "?" title fallback as the paid-landscape dialog.
     */
    private fun showUnlockedMessage() {
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        var landscapeTitle: String
        if (landscapeInfo.hasManifest) {
            val landscapeName = checkNotNull(landscapeInfo.manifest.name)
            landscapeTitle = LocaleManager.getString(landscapeName)
        } else {
            Logger.instance.logException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
            landscapeTitle = "?"
        }

        val m = host.window.nativeUi.getView()
        m.title = LocaleManager.formatString("Landscape \"{0}\" unlocked.", landscapeTitle)
        m.message = LocaleManager.daysLeftText(3)
        m.dismissCallback = { onUnlockedMessageShown(this, it) }
        m.show()
    }

    private fun onUnlockedMessageShown(guide: LandscapeTrialGuide, message: MessageDialog) {
        if (guide.finishRequested) {
            // already finished
            return
        }
        guide.finish()
    }

    /**
     * The zero-counter check comes first, so an exhausted rewarded trial gets the trial-over
     * dialog. Counter 0 and rewarded gives the trial-over dialog. Counter 2 and rewarded gives the
     * unlocked message. Counter 2 and not rewarded gives the paid-landscape offer.
     */
    override fun onStart() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        if (info.getTrialDaysCounter() == 0) {
            showTrialOverDialog()
            return
        }
        if (info.isRewardedTrial()) {
            showUnlockedMessage()
            return
        }
        showPaidLandscapeDialog()
    }
}
