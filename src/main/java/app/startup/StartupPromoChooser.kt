/*
 * Picks which startup guide, promo or prompt to show when the main window opens, starting at most
 * one per call through startGuide. canShowPromo and maybeShowPrompt each walk an ordered list of
 * conditions and return true at the first guide they start, so earlier entries win.
 * showLicensePromo, called from onFirstGuideDone, tries the notification permission step and then
 * showNextStep. That step's finishEvent feeds backListener, which dismisses it and moves on to
 * showNextStep unless the step had asked to finish. The class also builds plain AlertDialogs for
 * the external storage warning, a landscape link and an update request.
 */
package app.startup

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import app.analytics.Analytics2
import platform.AppContext
import app.debug.MainFragment
import app.device.info.DeviceUtils
import app.guide.Guide
import app.guide.GuideController
import app.guide.LandscapeGuide
import app.guide.OpenLandscapeGuide
import app.guide.FenneRenGuide
import app.guide.SberPublishGuide
import app.guide.TimedGuide
import app.guide.UnlimitedRadarStep
import app.guide.WaterPhotoGuide
import app.locale.LocaleManager
import app.location2.LocationCache
import app.res.LayoutIds
import app.settings2.NotificationOptions
import app.model.StoreConfig
import app.model.StoreType
import app.time2.NameHashes
import app.time.TimeUtils
import app.util.AlarmScheduler
import app.window.AppWindow
import base.AndroidWindow
import power.AlarmInfo
import rs.core.event.ObjectEventListener
import yo.app.R
import yo.core.options.AppOptions
import yo.core.options.GeneralOptions
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.UiOptions

class StartupPromoChooser(win: AppWindow) : GuideController(win) {
    /**
     * Registered only on NotificationPermissionStep's finishEvent, so it chains the remaining
     * steps after that prompt closes.
     */
    private val backListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            onBackEvent(event)
        }

        private fun onBackEvent(event: Any) {
            event as Guide
            // Read before dismiss and before currentGuide is cleared; when the flag is set, the
            // chain stops here instead of showing the next step.
            val finishRequested = event.finishRequested
            event.dismiss()
            currentGuide = null
            if (finishRequested) {
                return
            }
            showNextStep()
        }
    }

    private fun openLinkOnClick(promoChecker: StartupPromoChooser, link: String?, dialogInterface: DialogInterface?, i: Int) {
        promoChecker.mainFragment.win.selectLandscape(link, false)
    }

    private fun openRatePageOnClick(promoChecker: StartupPromoChooser, dialogInterface: DialogInterface?, i: Int) {
        val activity = promoChecker.mainFragment.requireActivity()
        YoModelHelper.openStoreRatePage(activity)
    }

    /**
     * Returns true only when a guide was started. When it falls through to showFallbackGuide it
     * returns false.
     */
    private fun showNextStep(): Boolean {
        // The payment reminder needs a selected landscape. The inspector tutorial comes next, only
        // if it is unfinished and the inspector is not already visible.
        if (mainFragment.getSelectedLandscape() != null && PaymentReminderGuide.shouldShowReminder()) {
            startGuide(PaymentReminderGuide(this))
            return true
        }
        if (!GeneralOptions.instance.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            startInspectorTutorial()
            return true
        }
        showFallbackGuide()
        return false
    }

    private fun checkOceanPromo(): Boolean {
        // The ocean promo is skipped once its feature id is seen, and is otherwise shown only when
        // the install version code is at most 1045.
        val landscapeId = "com.yowindow.ocean"
        val featureId = landscapeId + "-update"
        if (GeneralOptions.isFeatureSeen(featureId)) return false

        if (GeneralOptions.instance.installVersionCodeInt <= 1045) {
            val guide = LandscapeGuide(this, landscapeId, "ocean_promo_512")
            val promo = guide.buttons
            promo.title = LocaleManager.getString("Updated")
            // The cast throws if the landscape is missing from the collection, and checkNotNull
            // throws if its manifest has no name.
            val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
            val name = checkNotNull(info.manifest.name)
            promo.setSubtitle(LocaleManager.getString(name) + " - " + LocaleManager.getString("Updated"))
            promo.setPrimaryButton("🐳⛵🛳️ " + LocaleManager.getString("Fish and ships"))
            // Gives the guide the same featureId that the isFeatureSeen check above tests.
            guide.featureId = featureId
            startGuide(guide)
            return true
        }

        return false
    }

    /**
     * Shows the warning dialog and finishes at once, so the chain does not wait for the user's
     * answer.
     */
    private inner class StorageWarningStep(controller: StartupPromoChooser) : TimedGuide(controller) {

        override fun onLaunch() {
            showStorageWarningDialog()
            finish()
        }
    }

    /**
     * Warns that YoWindow Wallpaper and Widgets may not be available when installed on an external storage
     */
    private fun showStorageWarningDialog() {
        val checkBox: CheckBox
        val view = View.inflate(mainFragment.activity, LayoutIds.alertCheckbox, null)
        checkBox = view.findViewById<View>(R.id.alert_checkbox) as CheckBox
        // Ticked by default, so pressing OK keeps the warning on for the next startup unless the
        // user clears it.
        checkBox.isChecked = true
        checkBox.text = LocaleManager.getString("Show again")

        val builder = AlertDialog.Builder(mainFragment.activity)
        val title = LocaleManager.getString("YoWindow installed on an external storage.")
        builder.setMessage(LocaleManager.getString("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
            .setView(view).setCancelable(true)
            .setTitle(title).setPositiveButton("OK") { dialog, i -> saveStorageWarningChoice(checkBox, dialog, i) }
        builder.create().show()
    }

    private fun saveStorageWarningChoice(checkBox: CheckBox, dialogInterface: DialogInterface, i: Int) {
        GeneralOptions.instance.isShowExternalStorageAlert = checkBox.isChecked
    }

    fun showOpenLinkDialog(title: String?, message: String?, link: String?) {
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder
            .setTitle(title)
            .setMessage(message).setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(LocaleManager.getString("Open")) { dialog, i -> openLinkOnClick(this, link, dialog, i) }
        builder.create().show()
    }

    fun showUpdateDialog(title: String?) {
        val message = LocaleManager.getString("You need to update YoWindow")
        val builder = AlertDialog.Builder(mainFragment.activity)
        builder
            .setMessage(message).setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(title)
            .setPositiveButton(LocaleManager.getString("Update")) { dialog, i -> openRatePageOnClick(this, dialog, i) }
        builder.create().show()
    }

    /**
     * Order matters: a forced update comes first, then the storage warning, landscape news,
     * feature promos gated by install version code and seen flags, and finally the open-landscape
     * guide.
     */
    override fun canShowPromo(): Boolean {
        if (AppUpdateGuide.needUpdate()) {
            val step: TimedGuide = AppUpdateGuide(this)
            step.launchRequested = true
            startGuide(step)
            return true
        }

        val isExternal = DeviceUtils.isInstalledOnExternalStorage(AppContext.instance.context)
        val params = HashMap<String, String>()
        // The external storage event is logged on every call that gets past the update check,
        // before the warning is decided.
        params["action"] = NameHashes.fromBoolean(isExternal)
        Analytics2.logEvent("externalStorage", params)

        val options = GeneralOptions.instance
        if (options.isShowExternalStorageAlert && isExternal) {
            startGuide(StorageWarningStep(this))
            return true
        }

        val model = YoModel
        val locationId = model.locationManager.currentId
        // When landscape notifications are off, the found landscapes are marked notified so this
        // branch stops firing for them.
        if (LocationLandscapeUtil.findLandscapesToNotifyAbout(locationId).isNotEmpty()) {
            if (NotificationOptions.enableLandscapeNotifications) {
                startGuide(NewLandscapesGuide(this))
                return true
            }
            LocationLandscapeUtil.markAllLandscapesNotified(locationId)
        }

        // A pending landscape update follows the same rule. If notifications are off the flag is
        // cleared; if they are on, NewLandscapesGuide runs with its empty check skipped.
        if (AppOptions.hasPendingLandscapeUpdate()) {
            if (NotificationOptions.enableLandscapeNotifications) {
                val step = NewLandscapesGuide(this)
                step.setSkipEmptyCheck(true)
                step.launchRequested = true
                startGuide(step)
                return true
            }
            AppOptions.setPendingLandscapeUpdate(false)
        }

        if (options.installVersionCodeInt < 1306 && !GeneralOptions.isFeatureSeen("unlimitedRadar")
            && model.remoteConfig.getBoolean("show_radar_button")
        ) {
            startGuide(UnlimitedRadarStep(this))
            return true
        }

        if (options.installVersionCodeInt < 1335 && !GeneralOptions.isFeatureSeen("waterOnPhoto")) {
            startGuide(WaterPhotoGuide(this))
            return true
        }

        // An empty sber_publish_url remote value turns this promo off.
        if (LocationCache.get(locationId).isHomeInRussia && LocaleManager.isRussian()
            && model.remoteConfig.getString("sber_publish_url") != ""
            && !GeneralOptions.isFeatureSeen("sberPublish")
        ) {
            startGuide(SberPublishGuide(this))
            return true
        }

        if (options.installVersionCodeInt <= 1344 && StoreConfig.storeType == StoreType.RUSTORE && !options.isRuSubscriptionOffered) {
            startGuide(RuStoreSubscriptionGuide(this))
            return true
        }

        if (options.installVersionCodeInt < 1078 && !options.isOpenAnyLandscapeSeen) {
            startGuide(OpenLandscapeGuide(this))
            return true
        }

        return false
    }

    /**
     * The ocean promo always goes first. The rest run in order: FenneRen offer, background
     * location, alarm clock, temperature notification reminder, exact alarm, and migration.
     */
    override fun maybeShowPrompt(): Boolean {
        if (checkOceanPromo()) return true

        val locationInfo = LocationCache.get(YoModel.locationManager.currentId)
        val locationDue = locationInfo.isDue(TimeUtils.now())

        if (!GeneralOptions.instance.isFenneRenMade && StoreConfig.supportsPhotoLandscapes()) {
            val offerLaunches = GeneralOptions.getOfferLaunchCount("fenneRen")
            // An offer launch count of -1 turns the offer off. Otherwise it waits until the app
            // launch count reaches it, so an offer count of 5 shows on launch 5 or later, and only
            // while isDue holds for the current location.
            if (offerLaunches != -1L && AppOptions.getLaunchCount() >= offerLaunches && locationDue) {
                startGuide(FenneRenGuide(this))
                return true
            }
        }

        // check if background location is not granted
        val activity = mainFragment.requireActivity()

        if (BackgroundLocationStep.shouldShowBackgroundLocationPrompt(activity)) {
            startGuide(BackgroundLocationStep(this))
            return true
        }

        val context = mainFragment.requireContext()
        if (AlarmClockGuide.needsAlarmPrompt(context) && StoreConfig.supportsWidgets()) {
            startGuide(AlarmClockGuide(this))
            return true
        }

        // TemperatureNotificationStep stores -1 under this key when the user clears Remind Me
        // Later, and the check below then skips the reminder.
        val updateTime = GeneralOptions.getOfferLaunchCount("temperatureNotificationMissing")
        if (TemperatureNotificationStep.isReminderNeeded() && updateTime != -1L && AppOptions.getLaunchCount() >= updateTime) {
            startGuide(TemperatureNotificationStep(this))
            return true
        }

        // System alarms are scanned only when widgets are supported and AlarmScheduler reports
        // nothing scheduled; the first enabled alarm starts ExactAlarmGuide.
        if (StoreConfig.supportsWidgets() && !mainFragment.requireContext().let { AlarmScheduler.isScheduled(it) }) {

            val resolver = mainFragment.requireContext().contentResolver
            val alarms = AlarmInfo.getAlarms(resolver, null, arrayOfNulls<String>(1))
            for (info in alarms) {
                if (info.enabled) {
                    val step = ExactAlarmGuide(this)
                    step.launchRequested = true
                    startGuide(step)
                    return true
                }
            }
        }

        if (MigrationStep.shouldShowMigration(mainFragment.requireContext())) {
            val step = MigrationStep(this)
            startGuide(step)
            return true
        }

        return false
    }

    override fun onFirstGuideDone() {
        showLicensePromo();
    }

    /**
     * Runs the notification step first, whose finish leads through backListener into showNextStep;
     * otherwise showNextStep runs right away and its result is returned.
     */
    override fun showLicensePromo(): Boolean {
        if (NotificationPermissionStep.canShowPrompt()) {
            val step = NotificationPermissionStep(this)
            step.finishEvent.add(backListener)
            startGuide(step)
            return true
        }

        return showNextStep()
    }


    /**
     * Expects an AndroidWindow whose fragment is a MainFragment; any other type throws
     * ClassCastException on access.
     */
    val mainFragment: MainFragment
        get() = (window as AndroidWindow).fragment as MainFragment
}

/** The landscape of the location the main window shows; null while no location is selected. */
private fun MainFragment.getSelectedLandscape(): String? = win.landscapeSession.location.landscapeId

/**
 * The sun stands more than 10 degrees above the location's horizon at the time, light enough for a
 * photo (LocationInfo names this check isPrecipitating).
 */
private fun app.location2.LocationInfo.isDue(time: Long): Boolean = isPrecipitating(time)
