/*
 * Runs the app's main screen as a fragment. onCreateView checks that startup succeeded, builds the
 * feature controllers, registers activity-result handlers by request code and starts a
 * MainViewController; its load task fires onGlReady and later onAppReady. Until app-ready,
 * intents, activity results, alarms and settings actions are parked in fields and replayed by
 * afterAppReady or onPostResume. onBeforeNativeWindowOpen counts each native activity or popup
 * opened over the GL view in childWindowCount, and that count decides whether onPause and onResume
 * pause or resume the app. Work on the scene is posted to the GL thread; location info and
 * system-UI flags stay on the main thread.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import app.settings2.NotificationOptions
import com.android.deskclock.YoAlarmInitReceiver
import app.guide.TimedGuide
import app.activity.ActivityResultController
import app.activity.BaseFragment
import app.activity.StoragePermissionWizard
import app.activity.GameMode
import app.landscape.fix.LandscapeMigrationTask
import landscape.view.FpsViewController
import app.util.BundleConverter
import app.util.EdgeToEdge
import app.util.SpeechIntents
import app.util.ToastUtil
import dialogs.UninstallFreeDialog
import dialogs.RatingDialog
import dialogs.IncompatibleVersionDialog
import app.store.SaleScreen
import he.ContentFile
import he.ContentFiles
import app.debug.YoActivityInput
import app.debug.ConfigurationEvent
import app.ui.SplashController
import runtime.RuntimeFlags
import runtime.Clock
import platform.ExecutionMode
import app.model.StoreType
import app.model.StoreType as AppStore
import buildinfo.BuildInfo
import buildinfo.Edition
import help.HelpController
import app.window.ScreenPresenter.PhotoSource
import app.device.info.LocationPermissions
import app.device.info.DeviceUtils
import app.device.info.DeviceUtils as RsAndroidUtil
import app.location2.RefreshFlags
import app.location2.LocationInfo
import app.location2.LocationCache
import app.landscape.task.OpenLandscapeTask
import app.landscape.binding.LandscapeCardFragment
import kj.ActivityRequest
import kj.PermissionRequest
import kj.ToastMessage
import permission.PermissionHelper
import mi.LandscapeEditorIntents
import app.locale.I18n
import app.storage2.CameraPhotoUri
import app.storage2.CameraIntents
import server.AppUrlParser
import app.media.input.ShareIntents
import app.weather2.UserWeather
import app.weather2.AppSettings
import valdero.ValdeRoType
import yo.host.report.ReportWeatherDialogFragment
import analytics.AnalyticsManager
import app.analytics.ErrorReporter
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.ObjectEventListener as EventListener
import rs.core.event.DeltaEvent
import rs.core.event.ActionSignal
import rs.core.file.FilePurgeManager
import rs.core.file.MimeUtil
import rs.core.log
import rs.core.p
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.task.DebugDelayTask
import rs.lib.android.billing.IAndroidBillingService
import rs.lib.mp.pixi.MotionEvent2
import device.DeviceInfo
import s5.FileAccess
import app.startup.StartupPromoChooser
import app.startup.NewLandscapesGuide
import yo.app.view.ads.PopupAdController
import app.time.DelayTimer
import app.time.TimeUtils
import app.host.BackgroundLocationPermission
import app.host.Host
import yo.location.ui.mp.search.LocationSearchResult
import weather.notification.NotificationController
import app.system.AppBootstrap
import app.analytics.Logger
import app.system.ReviewRequester
import app.system.SystemContext
import platform.AppContext
import xb.PermissionCallback
import xb.StorageAccessHolder
import app.scene2.KeyEventInput
import res.AnimRes
import yo.activity.MainActivity
import yo.activity.YoActivityInputException
import yo.app.FragmentRegistry
import yo.app.R
import yo.app.view.ads.ExitAdController
import yo.core.options.GeneralOptions
import yo.core.options.LaunchOptions
import yo.host.service.OngoingNotificationService
import yo.host.ui.alarm.AlarmListActivity
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.options.UserWeatherOptions
import yo.lib.mp.model.storage.YoStorage
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.radar.RadarActivity
import yo.ui.view.ProgressView
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity
import app.ads.RadarFragment
import kotlin.random.Random

/**
 * The overridden hooks onPostResume, onWindowFocusChanged, onBackPressed and onNewIntent come from
 * the superclass chain rather than from Fragment itself, so the activity hosting this fragment
 * decides when they run.
 */
class MainFragment : HostedFragment() {
    /**
     * Camera output URI as a string. takePhoto sets it just before the code-26 capture starts, and
     * the result handler clears it once it has read it. It is written to the saved state and read
     * back in onCreate, so a recreation during capture can still find the photo.
     */
    private var takePictureUri: String? = null
    /**
     * Non-null only while the delayed notification check is scheduled.
     * startValidateOngoingNotificationTask uses it to refuse a second schedule, and both
     * validateOngoingNotification and cancelValidateOngoingNotificationTask reset it to null.
     */
    private var validateOngoingNotificationTask: Task2? = null

    // Dispatched when the view width changes after an orientation change
    var onResize = ActionSignal()
        private set
    /**
     * Assigned in onCreateView only after the startup-error checks pass. Those early returns leave
     * it uninitialized, which is why onPause, onResume, onStart, onStop and onDestroyView test
     * ::win.isInitialized before they use it.
     */
    lateinit var win: MainViewController
    private lateinit var mainContentLayout: RelativeLayout
    /**
     * Set by onNewIntent from the new intent's parsed input. resumeAfterAppReady applies it on the
     * next resume after app-ready, and applyPendingInput clears it before it posts the work.
     */
    private var pendingInput: YoActivityInput? = null
    private val handler = Handler(Looper.getMainLooper())
    private var savedState: Bundle? = null
    /**
     * True when onCreate got no saved state. Only then does onCreateView pass the launch intent to
     * handleIntent, so a recreated fragment does not replay an intent it already handled.
     */
    private var isFirstCreate = false
    /**
     * True between onStart and onStop. afterAppReady reads it to run onStartAfterAppReady itself
     * when the app becomes ready while the fragment is already started, and a location-search
     * restart re-shows the search only while it is true.
     */
    private var isStarted = false
    private var hasWindowFocus = false
    /**
     * Becomes true once, in afterAppReady, which fails with a check if it is already set. Many
     * entry points branch on it: either they act at once or they park their input for
     * afterAppReady.
     */
    var isAppReady = false
        private set
    /**
     * Set by addLocationListeners, which runs on the GL thread after app-ready. onDestroyView
     * removes the location and title listeners only when it is true, because before that they were
     * never added.
     */
    private var areLocationListenersAdded = false
    /**
     * True between onPostResume and onPause. A settings result that arrives outside that window is
     * stored in pendingSettingsAction and run by the next onPostResume.
     */
    private var isPostResumed = false
    /**
     * The latest insets from the edge-to-edge listener. applyWindowInsets returns without doing
     * anything until the first insets have arrived.
     */
    private var windowInsets: WindowInsetsCompat? = null
    /**
     * An activity result received before app-ready. Only one is kept: a second early result
     * overwrites the first and logs a warning. afterAppReady replays it with isAfterNativeWindow
     * set to false.
     */
    private var appReadyActivityResult: PendingActivityResult? = null
    /**
     * The intent that handleIntent got before app-ready. afterAppReady handles it and then clears
     * it, and onAlarmStarted checks it to tell whether an early alarm already came with its own
     * trigger intent.
     */
    private var appReadyIntent: Intent? = null
    /**
     * A settings-screen action number that waits for onPostResume; -1 means no action is waiting.
     */
    private var pendingSettingsAction = -1
    /**
     * Raised by onAfterNativeActivityClosed. The next onResume clears it and decrements
     * childWindowCount, so the count drops only after the resume that follows the closed activity,
     * not before.
     */
    private var isChildWindowClosing = false
    /**
     * Native windows opened over the main view and not yet closed. While it is above zero, onPause
     * skips onApplicationPause and onResume skips win.onAppResume, so a screen opened on top does
     * not count as leaving the app.
     */
    private var childWindowCount = 0
    /**
     * Counts onCreateView passes that got past the startup checks; a value above one is only
     * logged.
     */
    private var createCount = 0
    /**
     * Last orientation seen. onConfigurationChanged compares each new configuration against it, so
     * changes that keep the orientation do not trigger the resize wait.
     */
    private var currentOrientation = 0
    /**
     * Wall-clock milliseconds of the last touch on the GL view, updated whether or not the app is
     * ready.
     */
    var lastTouchTime = 0L
        private set
    /**
     * A one-shot request: the next onResume clears it and then calls share once.
     */
    private var shareOnResume = false
    /**
     * Set in onCreate when a recreated fragment still holds a location-search fragment. That
     * fragment stays detached until onStartAfterAppReady attaches its listeners and reattaches it.
     */
    private var restoreLocationSearch = false
    /**
     * A 5000 ms timer started at app-ready and restarted by each touch. Its tick calls
     * updateSystemUi, which reapplies the system-bar flags after the user stops touching the
     * screen.
     */
    private lateinit var hideSystemUiTimer: DelayTimer
    /**
     * The most recent OpenLandscapeTask that createLandscapeOpenTask built on the GL thread, kept
     * so that onDestroyView can cancel it if it is still running.
     */
    private var landscapeLoadTask: OpenLandscapeTask? = null
    /**
     * Read and written only on the main thread, as getLocationInfo and setLocationInfo assert. It
     * is first filled in afterAppReady.
     */
    private var locationInfo: LocationInfo? = null
    /**
     * Guards openSendWeatherDialog against a second dialog; onSendWeatherDialogDismiss clears it.
     */
    private var isSendWeatherDialogOpen = false
    private lateinit var progressView: ProgressView
    /**
     * An alarm that started before app-ready. afterAppReady hands it to the alarm controller, and
     * onStop drops it.
     */
    private var pendingAlarm: Alarm? = null
    /**
     * At most one is alive: showBackgroundLocationPermission disposes the previous one, and its
     * finished event sets this field back to null.
     */
    private var backgroundLocationPermissionController: BackgroundLocationPermission? = null
    private var reviewController: ReviewRequester? = null
    /**
     * Set by openSkyEditor and called when a code-25 result comes through handleActivityResult. A
     * code-25 result that arrives before any openSkyEditor call would read an unset lateinit and
     * throw.
     */
    private lateinit var editLandscapeSkyCallback: () -> Unit
    lateinit var landscapeOrganizerController: LandscapeOrganizerController
        private set
    lateinit var landscapeCardController: LandscapeCardController
        private set
    lateinit var activityResultController: ActivityResultController
        private set
    private var deepLinkController: DeepLinkController? = null
    lateinit var overflowMenuController: OverflowMenuController
        private set
    lateinit var shareController: ShareController
        private set
    lateinit var fiveStarDialogController: RatingDialog
        private set
    private lateinit var fpsViewController: FpsViewController
    /**
     * These nullable controllers are created in onCreateView only for some stores, builds or
     * feature flags, so each use goes through a safe call.
     */
    private var storeController: AppStoreController? = null
    private var alarmController: AlarmController? = null
    private lateinit var statisticsController: StatisticsController
    private lateinit var helpController: HelpController
    private var popupController: PopupAdController? = null
    lateinit var backStackController: BackStackController
        private set
    lateinit var exitAdController: ExitAdController
        private set
    private var subscriptionController: SubscriptionController? = null
    var appUpdateController: AppUpdateController? = null
        private set
    lateinit var permissionUiController: PermissionHelper
        private set
    lateinit var testController: TestController
        private set
    /**
     * Debug switches read from the launch intent's extras in onCreateView. runTests acts on them
     * after app-ready, and only when RuntimeFlags.isDebug is set.
     */
    private var testingWidgets = false
    private var testingSubscriptions = false
    private var testingSale = false
    private var testLandscapeCard = false
    private var testingWeatherSettings = false
    private var testingWithTestController = false
    private var testingOpenComment = false
    private var testingAlarm = false
    private var testingRadar = false
    private var testingLocationSearch = false
    private var testingLandscapeOrganizer = false
    private var testingLandscapeOrganizerScroll = false
    private var testingEditLandscape = false

    /**
     * An alarm takes the wake lock before anything else, whether or not the app is ready. After
     * app-ready it goes straight to the alarm controller; before that it is parked in pendingAlarm
     * for afterAppReady.
     */
    private val onAlarmStarted = object : ObjectEventListener<Alarm> {
        override fun onEvent(value: Alarm) {
            Logger.logFormat("MainFragment", "onAlarmStarted id=%d, appReady=%b", value.id, isAppReady)
            val activity = requireActivity()
            if (activity is MainActivity) {
                if (!activity.isWakeLockHeld()) {
                    activity.acquireAlarmWakeLock()
                }
            }
            if (isAppReady) {
                alarmController?.onAlarmStarted(value)
                return
            }
            // If the parked intent is itself an alarm trigger, this alarm is not parked as well:
            // afterAppReadyHandleIntent will pass that intent to handleAlarmIntent instead.
            if (appReadyIntent != null) {
                val intent = appReadyIntent
                if (intent?.action == "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED") {
                    return
                }
            }
            p("MainFragment", "onAlarmStarted: setting as pending")
            pendingAlarm = value
        }
    }

    private val onGlReady: () -> Unit = {
        initGlView()
    }

    /**
     * afterAppReady calls setLocationInfo, which asserts the main thread, so this signal has to
     * arrive on the main thread. The location listeners are then added from the GL thread, because
     * they hook the scene's model and title button.
     */
    private val onAppReady: () -> Unit = {
        afterAppReady()
        win.getGlThread().post {
            if (isDisposed()) return@post
            addLocationListeners()
        }
    }

    /**
     * Acts only in demo mode, and only while the time bar is closed: it opens the bar and marks
     * the event consumed. In every other case it leaves the event untouched.
     */
    private val onTitleAction = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            val timeBar = win.getGlController().getScreen().getTimeBar()
            if (RuntimeFlags.isDemoMode && !timeBar.isOpen()) {
                timeBar.open()
                value.consumed = true
            }
        }
    }

    /**
     * Handles request code 22. args[0] is the flag that handleActivityResult passes: true when
     * onActivityResult delivered the result live, false when afterAppReady replays a parked
     * result.
     */
    private val onValdeRoResult = object : ObjectEventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result) {
            val isAfterNativeWindow = value.args[0] as Boolean
            log("onValdeRoResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            onLandscapeEditResult(value.resultCode, value.data)
        }
    }

    /**
     * Handles request code 23, the subscription screen, and balances the window count that
     * openSubscriptionActivity raised, without checking the result.
     */
    private val onSubscriptionResult = object : EventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result) {
            onAfterNativeActivityClosed()
        }
    }

    private val onActivityEvent = object : ObjectEventListener<ConfigurationEvent> {
        override fun onEvent(value: ConfigurationEvent) {
            win.handleActivitySignal()
        }
    }

    /**
     * The hide timer is restarted only after app-ready, because afterAppReady is where it first
     * starts.
     */
    private val onTouch = object : ObjectEventListener<MotionEvent2> {
        override fun onEvent(value: MotionEvent2) {
            if (isAppReady) {
                hideSystemUiTimer.stop()
                hideSystemUiTimer.start()
            }
            lastTouchTime = System.currentTimeMillis()
        }
    }

    /**
     * Returns false for every key, so the view handles keys itself. afterAppReady installs it only
     * when a hardware keyboard is present, and it replaces the GL-posting listener set in
     * initGlView.
     */
    private val onGlViewKey = View.OnKeyListener { _, _, _ -> false }

    private val onOptionsChange: () -> Unit = { onOptionsChanged() }

    /**
     * Handles request code 19. The settings screen's result code is the action number, which
     * onSettingsResult either runs now or defers until post-resume.
     */
    private val onSettingsActivityResult = object : ObjectEventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result) {
            val isAfterNativeWindow = value.args[0] as Boolean
            onSettingsResult(value.resultCode)
            log("onSettingsActivityResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
        }
    }

    private val onHideSystemUiTick = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            updateSystemUi()
        }
    }

    /**
     * Handles request code 20. attachLocationSearchListeners registers it each time a search
     * fragment is attached, and it does nothing when no search fragment is present.
     */
    private val onLocationSettingsResult = object : ObjectEventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result) {
            findLocationSearchFragment()?.getController()?.onLocationSettingsResult()
        }
    }

    /**
     * The location manager is notified and pulsed only when the result carries extras. The parsed
     * properties go on to the search controller only if the search fragment is visible.
     */
    private val onLocationPropertiesResult = object : ObjectEventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result) {
            val isAfterNativeWindow = value.args[0] as Boolean
            log("onLocationPropertiesResult, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
            val data = value.data
            val extras = data?.extras
            if (data != null && extras != null) {
                val locationManager = Host.instance.model.getLocationManager()
                locationManager.notifyLocationChanged()
                locationManager.pulseWorker()
                val fragment = findLocationSearchFragment()
                if (fragment != null && fragment.isVisible) {
                    fragment.getController().onLocationPropertiesResult(LocationSearchFragment.parseLocationProperties(extras))
                }
            }
        }
    }

    private val onBackgroundPermissionClose: () -> Unit = {
        backgroundLocationPermissionController = null
    }

    private val onFileTasksStart: (TaskEvent) -> Unit = {
        Logger.log("FilePurgeManager.runningFileTasks.start")
    }

    private val onFileTasksFinish = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            Logger.log("FilePurgeManager.runningFileTasks.finish")
        }
    }

    /**
     * Only a full change or a switch of location refreshes the stored info. The refresh is posted
     * to the main thread because setLocationInfo asserts that thread, and the posted block returns
     * early if the fragment has been disposed by then.
     */
    private val onLocationChange = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as RefreshFlags
            if (delta.allChanged || delta.switched) {
                Clock.getMainThread().post {
                    if (isDisposed()) return@post
                    setLocationInfo(checkNotNull(win.getModel().location.getInfo()))
                }
            }
        }
    }

    private val onValidateOngoingNotification: (Event) -> Unit = {
        validateOngoingNotification()
    }

    /**
     * Handles request code 26. A failed or cancelled capture returns to the landscape organizer.
     * On success the photo comes from the stored takePictureUri, not from the result intent, and
     * the field is cleared before the wizard starts. An incomplete wizard run without an error
     * starts another capture.
     */
    private val onTakePhotoResult = object : ObjectEventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result) {
            if (!value.success) {
                win.openLandscapeOrganizer()
                return
            }
            val uri = takePictureUri ?: return
            p("AuthorLandscape.Wizard", "picked photo $uri")
            takePictureUri = null
            val controller = win.editLandscapeController
            controller.startWizard(PhotoSource.ExternalSource(uri)) { isCompleted: Boolean, error: RsError? ->
                if (error != null) {
                    showLandscapeLoadError(error)
                } else if (!isCompleted) {
                    takePhoto()
                }
            }
        }
    }

    /**
     * Handles request code 24. The picked URI is in the result intent's data. With no data the
     * landscape organizer reopens, and an incomplete wizard run without an error opens the picker
     * again.
     */
    private val onPickPhotoResult = object : ObjectEventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result) {
            val data = value.data?.data
            if (data != null) {
                p("AuthorLandscape.Wizard", "picked photo $data")
                val controller = win.editLandscapeController
                controller.startWizard(PhotoSource.ExternalSource(data.toString())) { isCompleted: Boolean, error: RsError? ->
                    if (error != null) {
                        showLandscapeLoadError(error)
                    } else if (!isCompleted) {
                        pickPhoto()
                    }
                }
                return
            }
            win.openLandscapeOrganizer()
        }
    }

    /**
     * Runs on the GL thread from onAppReady. The flag is set first, so onDestroyView knows to
     * remove both listeners.
     */
    private fun addLocationListeners() {
        areLocationListenersAdded = true
        win.getModel().location.changes.add(onLocationChange)
        win.getGlController().getScreen().getTopBar()?.getTitleButton()?.onAction?.add(onTitleAction)
    }

    /**
     * The window count is raised before the switch. Id 9 needs a bundle (checkNotNull), opens
     * location properties and answers through code 21. Id 12 opens location settings under code
     * 20. Id 13 starts speech recognition under the default code with a one-shot result listener.
     */
    private fun openActivity(bundle: Bundle?, id: Int) {
        if (debugLogs) {
            log("openActivity()")
        }
        onBeforeNativeWindowOpen()
        when (id) {
            9 -> {
                val intent = Intent(requireActivity(), LocationPropertiesActivity::class.java)
                intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtras(checkNotNull(bundle))
                activityResultController.startForResult(21, this, intent)
            }
            12 -> {
                val intent = DeviceUtils.createLocationSettingsIntent(requireActivity())
                activityResultController.startForResult(20, this, intent)
            }
            13 -> {
                val intent = SpeechIntents.createRecognizeIntent()
                activityResultController.resultEvent.once { result: ActivityResultController.Result ->
                    onSpeechRecognizeResult(result)
                }
                activityResultController.startWithDefaultCode(this, intent)
            }
        }
    }

    /**
     * The result counts only while the search fragment is visible. In that case the window count
     * is balanced first, and a successful result passes its first recognized phrase to the search
     * controller.
     */
    private fun onSpeechRecognizeResult(result: ActivityResultController.Result) {
        val fragment = findLocationSearchFragment()
        val isVisible = fragment?.isVisible
        log("After speech recognize, fragment=$fragment, fragment.isVisible=$isVisible")
        if (fragment != null && fragment.isVisible) {
            onAfterNativeActivityClosed()
            if (!result.success) {
                return
            }
            val data = checkNotNull(result.data)
            val results = data.getStringArrayListExtra("android.speech.extra.RESULTS")
            if (results != null && results.isNotEmpty()) {
                fragment.getController().onSpeechResult(results[0])
            }
        }
    }

    /**
     * Runs on the GL thread. Outside TV, a moment away from live time makes Back return to live
     * time instead of leaving. Otherwise the activity's back handling is posted to the main
     * thread, after a check that the fragment is not disposed.
     */
    private fun handleBackKey() {
        val moment = win.getModel().momentModel.moment
        if (!RuntimeFlags.isTv && !moment.isLive()) {
            win.getTimeControl().goLive()
            return
        }
        Clock.getMainThread().post {
            if (isDisposed()) return@post
            requireActivity().onBackPressed()
        }
    }

    /**
     * A 5000 ms DebugDelayTask whose finish fires validateOngoingNotification once. The early
     * return keeps at most one check scheduled.
     */
    private fun startValidateOngoingNotificationTask() {
        if (validateOngoingNotificationTask != null) {
            return
        }
        if (OngoingNotificationService.debug) {
            Logger.log("MainFragment.startValidateOngoingNotificationTask()")
        }
        val task: Task2 = DebugDelayTask(5000L)
        task.onFinishSignal.once(onValidateOngoingNotification)
        validateOngoingNotificationTask = task
        task.start()
    }

    /**
     * Runs on the GL thread with the copied event. GL input gets the key first; if GL input does
     * not handle it, only a Back key-down goes on to handleBackKey, so key-ups and other keys end
     * here.
     */
    private fun handleKeyEvent(event: KeyEvent, time: Long) {
        val keyCode = event.keyCode
        if (win.getGlController().getInput().handleKey(KeyEventInput(event, time), time)) {
            return
        }
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackKey()
        }
    }

    private fun prepareAppReady() {
    }

    /**
     * A result that arrives before the GL thread is ready is reported and dropped. Otherwise the
     * registered handlers get it first, with isAfterNativeWindow in args[0]. Code 18 (app update)
     * and code 25 (sky editor) are handled here because no handler is registered for them.
     */
    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, isAfterNativeWindow: Boolean) {
        if (debugLogs) {
            Logger.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode))
        }
        if (!win.isGlReady()) {
            ErrorReporter.report(IllegalStateException("gl thread is not ready, skipped"))
            return
        }
        if (activityResultController.handle(requestCode, resultCode, data, arrayOf<Any>(isAfterNativeWindow))) {
            return
        }
        if (requestCode == 18) {
            appUpdateController?.onUpdateComplete(resultCode)
        } else if (requestCode == 25) {
            invokeEditLandscapeSkyCallback()
        }
    }

    /**
     * pendingInput must be non-null. Its fields are copied and the field cleared before the GL
     * work runs, so a newer onNewIntent can replace it safely. On the moment, local time wins over
     * GMT, and GMT over live; zero means not set. For example, time 0 with a non-zero date calls
     * setGmt with that date.
     */
    private fun applyPendingInput() {
        val input = checkNotNull(pendingInput)
        val localTime = input.time
        val gmt = input.date
        val locationId = input.locationId
        val isLive = input.live
        pendingInput = null
        win.getGlThread().execute(object : ExecutionMode {
            override fun run() {
                if (isDisposed()) {
                    return
                }
                val moment = win.getModel().momentModel.moment
                if (localTime != 0L) {
                    moment.setLocalTime(localTime)
                } else if (gmt != 0L) {
                    moment.setGmt(gmt)
                } else if (isLive) {
                    moment.setLive()
                }
                // The moment is notified even when no time field was set.
                moment.notifyChanged()
                // The back-stack push is posted to the main thread. When it runs, it is skipped if
                // the model's location already has the requested id. selectLocation is called here
                // on the GL thread in either case.
                if (locationId != null) {
                    SystemContext.get().getMainThread().post {
                        if (isDisposed()) return@post
                        if (win.getModel().location.id == locationId) return@post
                        backStackController.push(locationId)
                    }
                    win.selectLocation(locationId, true)
                }
            }
        })
    }

    /**
     * Only one event_id value has an effect: it activates the local discount. Any other app URL is
     * logged and ignored.
     */
    private fun handleAppUrl(url: String, params: Map<*, *>) {
        val eventId = params["event_id"] as String?
        log("handleAppUrl(), url=$url event_id=$eventId")
        if (eventId == "user_photo_rustore_2023") {
            activateLocalDiscount()
        }
    }

    private fun showLandscapeLoadError(error: RsError) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(error.toString())
        builder.setTitle(I18n.get("Landscape load error"))
        builder.create().show()
    }

    /**
     * Sets the yearly discount id and an expiry one day (86400000 ms) after the fixed time,
     * truncated to the day. licenseManager.change() then tells its listeners that the license
     * changed.
     */
    private fun activateLocalDiscount() {
        val time = TimeUtils.createTime(2023, 6, 28)
        val model = YoModel
        val localDiscount = model.licenseManager.localDiscount
        localDiscount.yearDiscountId = "yearly_40_off"
        localDiscount.expirationGmt = TimeUtils.truncateToDay(time + 86400000L)
        log("expirationGmt=" + TimeUtils.formatGmt(localDiscount.expirationGmt))
        model.licenseManager.change()
    }

    /**
     * A required update blocks everything else: in-app update when it is supported, falling back
     * to the store page on error, or the store page directly. Non-internal builds then stop with
     * an uninstall dialog when the other edition is also installed.
     */
    private fun handleIntent(intent: Intent) {
        if (debugLogs) {
            Logger.log("MainFragment.handleIntent() $intent")
        }
        if (YoModel.remoteConfig.isMandatoryUpdateRequired()) {
            if (BuildInfo.isInAppUpdateSupported()) {
                appUpdateController?.checkUpdate(1) { error: RsError? ->
                    if (error != null) {
                        AppUpdateController.openStorePage(this)
                    }
                }
                return
            }
            AppUpdateController.openStorePage(this)
            return
        }
        val activity = requireActivity()
        if (!RuntimeFlags.isInternalBuild) {
            // Because && binds tighter than ||, the duplicate-warning option is part of only the
            // second edition pairing.
            if (BuildInfo.getEdition() == Edition.UNLIMITED && RsAndroidUtil.isPackageInstalled(activity, "yo.app.free")
                || BuildInfo.getEdition() == Edition.FREE && RsAndroidUtil.isPackageInstalled(activity, "yo.app")
                && GeneralOptions.isDuplicateWarningEnabled()
            ) {
                UninstallFreeDialog.createUninstallDialog(requireActivity()).show()
                return
            }
        }
        // When the host is not a MainActivity, the intent goes no further. An alarm-trigger intent
        // takes the wake lock at once, even when its handling waits for app-ready.
        if (activity is MainActivity) {
            if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(intent.action, ignoreCase = true)) {
                if (!activity.isWakeLockHeld()) {
                    activity.acquireAlarmWakeLock()
                }
            }
            if (isAppReady) {
                afterAppReadyHandleIntent(intent)
            } else {
                appReadyIntent = intent
            }
        }
    }

    /**
     * Below API 30 the request is reported and nothing is shown. The notification-specific text is
     * used when a translation exists; otherwise the widget text is used. The Host flag is set
     * before the permission flow starts.
     */
    private fun requestOngoingNotificationLocationPermission() {
        if (Build.VERSION.SDK_INT < 30) {
            ErrorReporter.report(IllegalStateException("Ongoing notification background permission asked prior Android R"))
            return
        }
        val widgetsText = I18n.get("YoWindow widgets are not able to display your current location.")
        val text = if (I18n.getOrNull("YoWindow Ongoing Notification is not able to display your current location.") != null) {
            I18n.get("YoWindow Ongoing Notification is not able to display your current location.")
        } else {
            widgetsText
        }
        Host.isOngoingNotificationLocationRequested = true
        showBackgroundLocationPermission(text)
    }

    /**
     * The dialog's only button finishes the activity; the message puts the exception's text first.
     */
    private fun showLaunchErrorDialog(e: Exception) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            """
            ${e.message}
            Probably your Android software was modified
            """.trimIndent()
        )
        builder.setTitle("YoWindow cannot be launched")
        builder.setPositiveButton("OK") { _: DialogInterface, _: Int ->
            requireActivity().finish()
        }
        builder.create().show()
    }

    /**
     * A .yla content URL opens as a landscape. Then, for data that is neither an image MIME type
     * nor an image URI, content URIs are resolved, and an unknown file or one that is neither a
     * landscape nor an image shows a toast. After that come, in order: app URLs, image content
     * files, comment URLs, landscape URLs, and content or local landscapes. Image data goes to the
     * photo wizard. Every path returns true.
     */
    private fun handleViewIntent(intent: Intent): Boolean {
        val type = intent.type
        val data = checkNotNull(intent.data)
        val params = DeviceUtils.parseQuery(data.query)
        val currentActivity = activity
        Logger.logFormat("MainFragment", "handleViewIntent: %s", data)
        val url = data.toString()
        val lastPathSegment = data.lastPathSegment
        if (lastPathSegment != null && lastPathSegment.endsWith(".yla") && LandscapeInfo.isContentUrl(url)) {
            openLandscapeFromUri(data)
            return true
        }
        if (!MimeUtil.isImageType(type) && !MimeUtil.isImageUri(data)) {
            val scheme = data.scheme
            val contentFile: ContentFile?
            if (scheme != null && scheme.startsWith("content")) {
                contentFile = ContentFiles.resolve(data.toString())
                if (contentFile == null) {
                    Toast.makeText(currentActivity, I18n.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
                if (!contentFile.isLandscape() && !contentFile.isImage()) {
                    Toast.makeText(currentActivity, I18n.get("Landscape load error"), Toast.LENGTH_SHORT).show()
                    return true
                }
            } else {
                contentFile = null
            }
            if (AppUrlParser.isAppUrl(url)) {
                handleAppUrl(url, params)
                return true
            }
            if (contentFile != null && contentFile.isImage()) {
                startPhotoWizard(data)
                return true
            }
            if (LandscapeServer.isLandscapeCommentoUrl(url)) {
                landscapeCardController.openFromUrl(url)
                return true
            }
            // A landscape URL from which no id can be read still returns true, so the intent
            // counts as handled without opening anything.
            if (LandscapeServer.isLandscapeUrl(url)) {
                val landscapeId = landscapeIdFromUrl(url)
                if (landscapeId != null) {
                    landscapeCardController.openLandscapeCard(landscapeId)
                }
                return true
            }
            if (LandscapeInfo.isContentUrl(url) || LandscapeInfo.isLocal(url)) {
                openLandscapeFromUri(data)
            }
            return true
        }
        startPhotoWizard(data)
        return true
    }

    /**
     * With SAF storage whose folder is not reachable, a stored folder that was initialized is
     * forgotten, and the storage wizard asks for a new one before loading. Otherwise the landscape
     * loads at once as a new landscape.
     */
    private fun openLandscapeFromUri(uri: Uri) {
        val landscapeStorage = YoStorage.landscapeStorage
        if (StorageAccessHolder.isSafAvailable() && !landscapeStorage.isStorageDirAvailable()) {
            if (StorageAccessHolder.isSafAvailable() && landscapeStorage.isInitialized()) {
                landscapeStorage.forgetCurrentStorageFolder()
            }
            val wizard = StoragePermissionWizard(this, activityResultController)
            wizard.onFinish.once { result: StoragePermissionWizard.Result ->
                onStorageWizardFinish(uri, result)
            }
            wizard.start(GameMode.SAVE_LANDSCAPE)
            return
        }
        loadLandscape(createLandscapeOpenTask(uri), true)
    }

    /**
     * Returns whether the intent was handled. It is false for unmatched actions, for VIEW without
     * data and for a SEND without a stream. afterAppReady starts the first guide only when the
     * result is false. The statistics controller sees every intent before any action is matched.
     */
    private fun afterAppReadyHandleIntent(intent: Intent): Boolean {
        Logger.logFormat("MainFragment", "afterAppReadyHandleIntent: %s", intent)
        val action = intent.action
        statisticsController.onIntent(intent)
        if ("com.trigg.alarmclock.ACTION_VIEW_ALARM" == action) {
            AlarmListActivity.startWithUri(requireActivity(), intent.data)
            return true
        }
        if ("yo.activity.ACTION_NEW_LANDSCAPES" == action) {
            showNewLandscapesGuide()
            return true
        }
        if (DeepLinkIntents.isDeepLink(intent)) {
            deepLinkController?.handle(intent)
            return true
        }
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(action, ignoreCase = true)) {
            alarmController?.handleAlarmIntent(intent)
            return true
        }
        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION" == action) {
            requestWallpaperLocationPermission()
            return true
        }
        if ("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION" == action) {
            requestOngoingNotificationLocationPermission()
            return true
        }
        if ("android.intent.action.SEND" == action) {
            val stream = intent.getParcelableExtra<Uri>("android.intent.extra.STREAM") ?: return false
            val controller = win.editLandscapeController
            controller.startWizard(PhotoSource.ExternalSource(stream.toString()))
            return true
        }
        if (NotificationIntents.isFirebaseNotification(intent)) {
            NotificationActionHandler(this).handleIntent(intent)
            return true
        }
        // For an alert notification, one alert on the current location opens it directly.
        // Otherwise the list opens. A missing location id throws. It waits for app-ready, as it
        // reads the window's model.
        if (intent.hasCategory("alert_notification")) {
            val locationId = intent.getStringExtra("alertLocationId")
                ?: throw IllegalStateException("Alert location id missing")
            val location = win.getModel().location
            val alerts = location.weather.currentData
            if (alerts != null && locationId == location.id && alerts.alerts.size == 1) {
                openWeatherAlert(locationId, alerts.alerts[0].id)
                return true
            }
            openWeatherAlertList(locationId)
            return true
        }
        return if ("android.intent.action.VIEW" == action && intent.data != null) handleViewIntent(intent) else false
    }

    /**
     * Any result other than OK drops the landscape. When a migration is needed, the progress view
     * covers the move, and the load starts only if the fragment is still alive when the move
     * finishes.
     */
    private fun onStorageWizardFinish(uri: Uri, result: StoragePermissionWizard.Result) {
        if (result != StoragePermissionWizard.Result.OK) {
            return
        }
        if (LandscapeMigrationTask.isMoveNeeded()) {
            showProgress()
            val task: Task2 = LandscapeMigrationTask()
            task.onFinishSignal.once { _: TaskEvent ->
                hideProgress()
                if (!isDisposed()) {
                    loadLandscape(createLandscapeOpenTask(uri), true)
                }
            }
            task.start()
            return
        }
        loadLandscape(createLandscapeOpenTask(uri), true)
    }

    private fun onRadarClosed(result: ActivityResultController.Result) {
        val isAfterNativeWindow = result.args[0] as Boolean
        log("onRadarClose, isAfterNativeWindow=$isAfterNativeWindow")
        if (isAfterNativeWindow) {
            onAfterNativeActivityClosed()
        }
    }

    private fun invokeEditLandscapeSkyCallback() {
        editLandscapeSkyCallback()
    }

    /**
     * The key listener copies each event on the main thread and notes its arrival time, then posts
     * the copy to the GL thread. It returns true, so the view consumes every key. The splash view
     * is hidden when the splash controller finishes.
     */
    private fun initGlView() {
        val view = win.getGlController().getGlView()
        view.isFocusable = true
        view.setOnKeyListener(View.OnKeyListener { _, _, event ->
            val eventCopy = KeyEvent(event)
            val time = Clock.currentTimeMillis()
            win.getGlThread().post {
                handleKeyEvent(eventCopy, time)
            }
            true
        })
        val splashView = requireView().findViewById<View>(R.id.splash_view)
        val splashController = win.splashController
        splashController.onFinish.once {
            splashView.visibility = View.GONE
        }
        splashController.start()
    }

    /**
     * A file URI the app cannot read first asks for storage permission. The wizard starts only if
     * the first grant result is 0, the platform's value for granted. Other URIs go straight to the
     * wizard.
     */
    private fun startPhotoWizard(uri: Uri) {
        if (uri.scheme != null) {
            val scheme = checkNotNull(uri.scheme)
            if (scheme.startsWith("file")) {
                if (!FileAccess.canRead(requireActivity(), uri)) {
                    requestStoragePermission(object : PermissionCallback {
                        override fun onResult(grantResults: IntArray) {
                            if (grantResults[0] != 0) {
                                return
                            }
                            val controller = win.editLandscapeController
                            controller.startWizard(PhotoSource.ExternalSource(uri.toString()))
                        }
                    })
                    return
                }
            }
        }
        val controller = win.editLandscapeController
        controller.startWizard(PhotoSource.ExternalSource(uri.toString()))
    }

    /**
     * Ignored after disposal. The open flag is cleared, and the thanks message appears only if the
     * dialog reports that the send completed.
     */
    private fun onSendWeatherDialogDismiss(dialog: ReportWeatherDialogFragment) {
        if (isDisposed()) {
            return
        }
        isSendWeatherDialogOpen = false
        if (dialog.sendCompleted) {
            showWeatherReportThanks()
        }
    }

    /**
     * Below API 29 the request is reported and nothing is shown.
     */
    private fun requestWallpaperLocationPermission() {
        if (Build.VERSION.SDK_INT < 29) {
            ErrorReporter.report(IllegalStateException("Wallpaper permission asked prior Android Q"))
            return
        }
        showBackgroundLocationPermission(I18n.get("YoWindow Wallpaper is not able to display your current location."))
    }

    /**
     * Before app-ready the call is only logged. Afterwards the window count is raised and the
     * subscription screen opens under code 23, whose handler balances the count.
     */
    private fun openSubscriptionActivity(source: Int) {
        if (!isAppReady) {
            Logger.warning("openSubscriptionActivity() was not called")
            return
        }
        onBeforeNativeWindowOpen()
        checkNotNull(subscriptionController).open(source, 23)
    }

    /**
     * A null provider weather is reported, and the message then treats the report as a fix, not a
     * confirmation. The report value must be set, or checkNotNull throws.
     */
    private fun showWeatherReportThanks() {
        val weather = win.getModel().getLandscapeContext().weather.getProviderWeather()
        if (weather == null) {
            ErrorReporter.setParam("location.isHome", win.getModel().momentModel.location.isHome())
            ErrorReporter.report(IllegalStateException("provierWeather is null"))
        }
        val reportedValue = checkNotNull(AppSettings.locationSource.weatherId)
        val description = UserWeather.toDisplayName(reportedValue)
        val result = if (weather != null && UserWeather.matchesCondition(reportedValue, weather)) {
            "$description. " + I18n.get("Confirmed!")
        } else {
            "$description. " + I18n.get("Fixed!")
        }
        // With no earlier reports the thanks text is always shown. Otherwise there is a 50% chance
        // of thanks, 25% of the send-more-often text and 25% of the confirmation. For example,
        // draws 0.3 and then 0.7 pick the confirmation. The message is posted to the GL thread's
        // screen.
        val reportCount = UserWeatherOptions.reportCount
        var message = I18n.get("Thank you!")
        if (reportCount != 0L) {
            if (Random.nextDouble() < 0.5) {
                message = if (Random.nextDouble() < 0.5) I18n.get("Send weather more often") else result
            }
        }
        val text = message
        win.getGlThread().post {
            if (isDisposed()) return@post
            val screen = win.getGlController().getScreen()
            screen.showMessage(text)
        }
    }

    /**
     * A state-loss commit lets this run even after the state has been saved. With no animation,
     * the exit resource is 0.
     */
    private fun hideLocationSearch(animate: Boolean) {
        val fragment = findLocationSearchFragment() ?: return
        val exitAnimation = if (animate) AnimRes.exit else 0
        childFragmentManager.beginTransaction().setCustomAnimations(0, exitAnimation).remove(fragment).commitAllowingStateLoss()
    }

    /**
     * Tries three ways in turn, each after an ActivityNotFoundException: the system's
     * live-wallpaper picker preselected to this app's component, the general chooser, and a
     * device-specific action started without result tracking. If all three fail, an error dialog
     * is shown. The empty one-shot listeners consume the results.
     */
    private fun startLiveWallpaperActivity() {
        val context: Context = requireActivity()
        try {
            val component = ComponentName(context.packageName, "yo.wallpaper.Wallpaper")
            val intent = Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER")
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component)
            activityResultController.resultEvent.once { _: ActivityResultController.Result -> }
            activityResultController.startWithDefaultCode(this, intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val intent = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
                activityResultController.resultEvent.once { _: ActivityResultController.Result -> }
                activityResultController.startWithDefaultCode(this, intent)
            } catch (e: ActivityNotFoundException) {
                try {
                    val intent = Intent()
                    intent.action = "com.bn.nook.CHANGE_WALLPAPER"
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Live wallpaper error")
                    builder.setTitle(":(")
                    builder.create().show()
                }
            }
        }
    }

    /**
     * Parses as (tablet or phone and one store) or a second store, so the second store qualifies
     * on any device class.
     */
    private fun isInAppReviewSupported(): Boolean {
        return (DeviceInfo.isTablet() || DeviceInfo.isPhone()) && BuildInfo.store == StoreType.PLAY_STORE ||
            BuildInfo.store == StoreType.RUSTORE
    }

    /**
     * The task is handed to the landscape loader on the GL thread.
     */
    private fun loadLandscape(task: Task2, isNew: Boolean) {
        win.getGlThread().execute(object : ExecutionMode {
            override fun run() {
                win.getGlController().getLandscapeLoader().load(task, isNew)
            }
        })
    }

    /**
     * A restart request removes the search without animation and shows it again on the next
     * main-loop turn if the fragment is still started, keeping the initial-home mode. Code 20 is
     * registered on every attach.
     */
    private fun attachLocationSearchListeners(fragment: LocationSearchFragment) {
        fragment.onRestartRequest.listen {
            hideLocationSearch(false)
            handler.post {
                if (isStarted) {
                    showLocationSearch(fragment.getController().isInitialHomeSearch())
                }
            }
        }
        fragment.getController().onClose.listen { animate: Boolean ->
            hideLocationSearch(animate)
        }
        fragment.getController().onResult.listen(::handleLocationSearchResult)
        fragment.getController().onPermissionRequest.listen(::onLocationPermissionRequest)
        fragment.getController().onOpenActivity.listen(::onOpenActivityRequest)
        fragment.getController().onOpen.listen {
            onSearchOpened()
        }
        fragment.getController().onClosed.listen {
            onSearchClosed()
        }
        fragment.getController().onMessage.add(object : ObjectEventListener<ToastMessage> {
            override fun onEvent(value: ToastMessage) {
                Toast.makeText(activity, value.text, ToastUtil.toDuration(value.duration)).show()
            }
        })
        activityResultController.register(20, onLocationSettingsResult)
    }

    private fun onApplicationPause() {
        if (debugLogs) {
            Logger.log("onApplicationPause()")
        }
        win.onAppPause()
    }

    /**
     * Its finish listeners are dropped before the cancel, and the field is reset so a new check
     * can be scheduled.
     */
    private fun cancelValidateOngoingNotificationTask() {
        val task = validateOngoingNotificationTask
        if (task != null) {
            if (OngoingNotificationService.debug) {
                Logger.log("MainFragment.cancelValidateOngoingNotificationTask()")
            }
            task.onFinishSignal.clear()
            task.cancel()
            validateOngoingNotificationTask = null
        }
    }

    /**
     * Action numbers come from the settings screen's result code. Action 9 runs the in-app update
     * check and opens the rate page when it ends, or opens the store page directly. After the
     * switch, action 11 opens the weather report and every other action refreshes the UI.
     */
    private fun handleSettingsAction(action: Int) {
        if (action == 9) {
            if (BuildInfo.isInAppUpdateSupported()) {
                appUpdateController?.checkUpdate(0) { _: RsError? ->
                    YoModelHelper.openStoreRatePage(requireActivity())
                }
            } else {
                AppUpdateController.openStorePage(this)
            }
            return
        }
        when (action) {
            1 -> openSubscription(0)
            5 -> {
                if (DeviceInfo.isDeveloperDevice()) {
                    val deviceText = "DeviceProfile.isTv=" + AppBootstrap.isTv + "\n"
                    val utilText = deviceText + "RsAndroidUtil.isTv=" + DeviceUtils.isTv(requireContext()) + "\n"
                    val uiModeManager = requireContext().getSystemService("uimode") as UiModeManager
                    val text = utilText + "uiModeManager.currentModeType=" + uiModeManager.currentModeType
                    val dialog = androidx.appcompat.app.AlertDialog.Builder(requireActivity()).create()
                    dialog.setMessage(text)
                    dialog.show()
                }
                win.getAboutController().open()
            }
            // Records the rating click and its time. When the remote flag is off, it goes to
            // in-app review and returns early, skipping the UI refresh; when the flag is on, the
            // rating dialog opens and the refresh follows.
            10 -> {
                val params = HashMap<String, String>()
                params["name"] = "settings"
                AnalyticsManager.logEvent("action", params)
                GeneralOptions.rateClickedGmt = TimeUtils.getCurrentTime()
                if (!YoModel.remoteConfig.getBoolean("five_star_trick")) {
                    requestReview()
                    return
                }
                fiveStarDialogController.show()
            }
            7 -> openLiveWallpaper()
            8 -> YoModel.ad.consentController
        }
        if (action == 11) {
            openSendWeatherDialog()
        } else {
            win.refreshUi()
        }
    }

    /**
     * A new session is counted when no stop time is stored or more than 600000 ms have passed
     * since the last stop. For example, a stop 11 minutes ago counts a new session; a stop 5
     * minutes ago does not.
     */
    private fun countActivitySession() {
        val now = TimeUtils.getCurrentTime()
        val lastStopTime = LaunchOptions.getLastStopTime()
        if (lastStopTime == 0L || now - lastStopTime > 600000L) {
            val count = LaunchOptions.getLaunchCount() + 1L
            log("New activity session, count=$count")
            LaunchOptions.setActivitySessionCount(count)
        }
    }

    /**
     * Runs on the main thread. A back-stack step wins. Otherwise the exit ad is shown when all of
     * its conditions hold: free non-trial license with ads, exit confirmation enabled, splash ads
     * not disabled by debug options, a suitable orientation or device, and enough launches or a
     * debug run. In any other case the activity exits.
     */
    private fun exitApp() {
        Clock.getMainThread().assertThread()
        if (backStackController.goBack()) {
            return
        }
        val orientation = win.context.resources.configuration.orientation
        val model = YoModel
        val minLaunchCount = model.remoteConfig.getLongParameter("exit_ad_minimal_launch_count")
        val licenseManager = model.licenseManager
        if (licenseManager.isFree && BuildInfo.isAdsSupported() && !licenseManager.isTrial &&
            GeneralOptions.isShowExitConfirmation && !DebugOptions.isSplashAdsDisabled &&
            (orientation == 1 || !DeviceInfo.isTablet()) &&
            (LaunchOptions.getLaunchCount() >= minLaunchCount || RuntimeFlags.isDebug)
        ) {
            exitAdController.openDialog()
            return
        }
        (requireActivity() as MainActivity).exitOnBack()
    }

    /**
     * Cuts the URL just before "landscape.yla", which also removes the preceding character. For
     * example, ".../42/landscape.yla" becomes ".../42"; its numeric last segment returns that
     * trimmed URL. A segment such as "abc" fails toInt and returns the prefixed id. A URL with no
     * path segment returns null.
     */
    private fun landscapeIdFromUrl(url: String): String? {
        var landscapeUrl = url
        var index = landscapeUrl.indexOf("landscape.yla")
        if (index != -1) {
            index--
            landscapeUrl = landscapeUrl.substring(0, index)
        }
        val lastPathSegment = Uri.parse(landscapeUrl).lastPathSegment ?: return null
        return try {
            lastPathSegment.toInt()
            landscapeUrl
        } catch (e: NumberFormatException) {
            "com.yowindow.$lastPathSegment"
        }
    }

    /**
     * The OpenLandscapeTask is created on the GL thread when the switch task runs, not here, and
     * it is recorded then so that onDestroyView can cancel it.
     */
    private fun createLandscapeOpenTask(uri: Uri): Task2 {
        return ThreadSwitchTask(win.getGlThread()) {
            val task = OpenLandscapeTask(uri)
            landscapeLoadTask = task
            task
        }
    }

    private fun onCurrentWeatherSettingsResult(result: ActivityResultController.Result) {
        if (result.data != null) {
            val locationManager = Host.instance.model.getLocationManager()
            locationManager.notifyLocationChanged()
            locationManager.pulseWorker()
        }
        updateSystemUi()
    }

    private fun onOptionsChanged() {
        updateSystemUi()
    }

    /**
     * Uses reflection to flush the installed HTTP response cache if there is one. Any failure,
     * including a missing class, is reported and does not stop the pause.
     */
    private fun flushHttpCache() {
        try {
            val cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null)
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache)
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    /**
     * Status and navigation bars always count, and systemBars is added when the screen is neither
     * full screen nor immersive. The main view gets bottom padding only under a free license; the
     * splash content always gets it.
     */
    private fun applyWindowInsets() {
        val insets = windowInsets ?: return
        val types = WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars()
        val systemInsets = insets.getInsets(
            if (!isFullScreen() && !GeneralOptions.isImmersiveMode) types or WindowInsetsCompat.Type.systemBars() else types
        )
        win.setInsets(systemInsets.top, systemInsets.bottom)
        val mainView = requireView().findViewById<View>(R.id.main)
        val bottomPadding = if (YoModel.licenseManager.isFree) systemInsets.bottom else 0
        mainView.setPadding(systemInsets.left, mainView.paddingTop, systemInsets.right, bottomPadding)
        val splashContent = requireView().findViewById<View>(R.id.splash_view_content)
        splashContent.setPadding(systemInsets.left, splashContent.paddingTop, systemInsets.right, systemInsets.bottom)
    }

    private fun handleLocationSearchResult(result: LocationSearchResult) {
        onLocationSearchResult(result)
    }

    /**
     * Location permissions use controller request code 2, the same code as every
     * requestAppPermissions call.
     */
    private fun onLocationPermissionRequest(request: PermissionRequest) {
        requestAppPermissions(LocationPermissions.getPermissions(), object : PermissionCallback {
            override fun onResult(grantResults: IntArray) {
                request.onPermissionResult(grantResults)
            }
        })
    }

    /** The location search's listeners by the names of their adapters (LocationSearchFinishHandler and the others). */
    fun onLocationSearchFinish(result: LocationSearchResult) = handleLocationSearchResult(result)

    fun onLocationSearchPermissionRequested(request: PermissionRequest) = onLocationPermissionRequest(request)

    fun onOpenActivityFromLocationSearch(request: ActivityRequest) = onOpenActivityRequest(request)

    /**
     * Properties are turned into a bundle when present; otherwise openActivity gets null, and id 9
     * then fails its checkNotNull.
     */
    private fun onOpenActivityRequest(request: ActivityRequest) {
        val properties = request.properties
        openActivity(if (properties != null) BundleConverter.toBundle(properties.toMap()) else null, request.id)
    }

    /**
     * Asserts that no search fragment is shown yet, then attaches its listeners before the replace
     * is committed, so early events are not lost.
     */
    fun showLocationSearch(isInitialHomeSearch: Boolean) {
        Logger.logFormat("MainFragment", "showLocationSearch: isInitialHomeSearch=%b ", isInitialHomeSearch)
        DeviceUtils.assertTrue(childFragmentManager.findFragmentById(R.id.location_search_fragment) == null, "Already shown")
        YoModel.ad.consentController
        val fragment = LocationSearchFragment.create(isInitialHomeSearch, false)
        attachLocationSearchListeners(fragment)
        childFragmentManager.beginTransaction().setCustomAnimations(AnimRes.enter, 0)
            .replace(R.id.location_search_fragment, fragment).commit()
    }

    /**
     * Any previous permission flow is disposed, and the guide timestamp is set to now. The new
     * controller uses request code 2, and it clears its own field when it finishes.
     */
    private fun showBackgroundLocationPermission(text: String) {
        backgroundLocationPermissionController?.dispose()
        val now = TimeUtils.getCurrentTime()
        GeneralOptions.backgroundLocationGuide.timestamp = now
        val controller = BackgroundLocationPermission(permissionUiController, 2)
        backgroundLocationPermissionController = controller
        controller.appName = text
        controller.finishedEvent.add(onBackgroundPermissionClose)
        controller.requestBackgroundLocation()
    }

    /**
     * When billing is supported, a missing billing controller throws. A pending input from
     * onNewIntent is applied on each resume after app-ready.
     */
    private fun resumeAfterAppReady() {
        if (BuildInfo.isBillingSupported()) {
            val model = YoModel
            if (model.billingController == null) {
                throw IllegalStateException("BillingController is null")
            }
            if (!BuildInfo.isTestBuild() &&
                (BuildInfo.store != AppStore.PLAY_STORE || !model.licenseManager.toCheckRustorePurchasesInPlay)
            ) {
                model.billingController!!.service as IAndroidBillingService
            }
        }
        if (pendingInput != null) {
            applyPendingInput()
        }
        subscriptionController?.onResume()
    }

    /**
     * The window's surface source must be a StartupPromoChooser, or the cast throws. A guide that
     * is already running blocks the new one.
     */
    fun showNewLandscapesGuide() {
        val guideController = win.surfaceSource as StartupPromoChooser
        if (guideController.currentGuide != null) {
            return
        }
        val guide: TimedGuide = NewLandscapesGuide(guideController)
        guide.launchRequested = true
        guideController.startGuide(guide)
    }

    /**
     * Balances onSearchOpened through the popup path, which decrements the count at once.
     */
    private fun onSearchClosed() {
        if (debugLogs) {
            Logger.log("MainFragment.onSearchClosed()")
        }
        onAfterNativePopupClosed()
    }

    /**
     * Most tests are posted to the main handler, several after 1000 ms so the window can settle.
     * The widget test finishes the activity, and the sale flag switches the subscription test to
     * the sale screen.
     */
    private fun runTests() {
        val locationManager = Host.instance.model.getLocationManager()
        if (testingSubscriptions) {
            RuntimeFlags.applyDebugMode(RuntimeFlags.isDebug)
            SystemContext.get().getMainHandler().post {
                if (testingSale) {
                    SaleScreen.open(requireActivity(), false)
                } else {
                    openSubscription(0)
                }
            }
        }
        if (testingWidgets) {
            SystemContext.get().getMainHandler().post { requireActivity().finish() }
        }
        if (testLandscapeCard) {
            SystemContext.get().getMainHandler().post { testController.testLandscapeCard() }
        }
        if (testingWeatherSettings) {
            SystemContext.get().getMainHandler().post { openWeatherSettings() }
        }
        if (testingWithTestController) {
            SystemContext.get().getMainHandler().postDelayed({ testController.toggle() }, 1000L)
        }
        if (testingOpenComment) {
            testController.openComments()
        }
        if (testingAlarm) {
            overflowMenuController.openAlarmSettings()
        }
        if (testingRadar) {
            SystemContext.get().getMainHandler().postDelayed({ openRadarActivity() }, 1000L)
        }
        if (testingLocationSearch) {
            SystemContext.get().getMainHandler().postDelayed({ openLocationSearch() }, 1000L)
        }
        if (testingLandscapeOrganizer) {
            SystemContext.get().getMainHandler().postDelayed({ win.openLandscapeOrganizer() }, 1000L)
        }
        if (testingLandscapeOrganizerScroll) {
            SystemContext.get().getMainHandler().postDelayed({ testController.scrollLandscapeOrganizer() }, 1000L)
        }
        // Opens the organizer for the selected location's landscape under code 22, whose handler
        // is onValdeRoResult.
        if (testingEditLandscape) {
            SystemContext.get().getMainHandler().postDelayed({
                val locationId = checkNotNull(win.getModel().location.selectedId)
                LandscapeOrganizerFragment.openForResult(
                    this,
                    Uri.parse(LocationCache.get(locationManager.resolveId(locationId)).getLandscapeId()),
                    22,
                    Bundle.EMPTY
                )
            }, 1000L)
        }
    }

    private fun onSearchOpened() {
        if (debugLogs) {
            Logger.log("MainFragment.onSearchOpened()")
        }
        onBeforeNativeWindowOpen()
    }

    /**
     * Results that arrive before onPostResume wait there; if a second one arrives first, it
     * overwrites the first.
     */
    private fun onSettingsResult(action: Int) {
        if (!isPostResumed) {
            pendingSettingsAction = action
            return
        }
        handleSettingsAction(action)
    }

    private fun findLocationSearchFragment(): LocationSearchFragment? {
        return childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
    }

    /**
     * Only a RESULT_OK result with data counts. It marks that a photo landscape was made; an
     * updated landscape then replaces the organizer with the new selection, and the storage hint
     * appears when SAF storage is not yet set up.
     */
    private fun onLandscapeEditResult(resultCode: Int, data: Intent?) {
        if (data == null) {
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        GeneralOptions.isFenneRenMade = true
        AnalyticsManager.setUserProperty("photo_landscape_made", "true")
        val dataString = data.dataString
        if (data.getBooleanExtra("param_landscape_updated", false)) {
            val landscapeUrl = checkNotNull(dataString)
            landscapeOrganizerController.removeLandscapeOrganizer()
            win.selectLandscape(landscapeUrl, true)
            if (StorageAccessHolder.isSafAvailable() && !YoStorage.landscapeStorage.isInitialized()) {
                win.showStorageSetupHint()
            }
        }
    }

    /**
     * Besides starting the store and organizer, this reattaches a search fragment that onCreate
     * detached, once its listeners are back, and clears the restore flag.
     */
    private fun onStartAfterAppReady() {
        log("MainFragment.onStartAfterAppReady()")
        storeController?.onStart()
        landscapeOrganizerController.onResume()
        if (restoreLocationSearch) {
            val fragment = findLocationSearchFragment()
            if (fragment != null) {
                attachLocationSearchListeners(fragment)
                childFragmentManager.beginTransaction().attach(fragment).commit()
            }
            restoreLocationSearch = false
        }
    }

    private fun onStopAfterAppReady() {
        storeController?.onStop()
    }

    /**
     * Consumes the scheduled task, so a late finish after a cancel does nothing. With
     * notifications disabled it stops there; otherwise it reads the channel and system
     * notification state, which it only logs.
     */
    private fun validateOngoingNotification() {
        val task = validateOngoingNotificationTask ?: return
        validateOngoingNotificationTask = null
        task.cancel()
        if (!NotificationOptions.enable) {
            return
        }
        val isChannelEnabled = DeviceUtils.isNotificationChannelEnabled(requireContext(), "prima")
        val areNotificationsEnabled = DeviceUtils.areNotificationsEnabled(requireContext())
        if (OngoingNotificationService.debug) {
            Logger.log(
                "MainFragment.onValidateOngoingNotification(): enabled=" + NotificationOptions.enable +
                    ", shown=" + NotificationController.notificationShown + ", channel=" + isChannelEnabled +
                    ", notif=" + areNotificationsEnabled
            )
        }
    }

    /**
     * Result code 1 opens the weather report dialog; any other code refreshes the UI. System UI is
     * reapplied in both cases.
     */
    private fun onWeatherSettingsResult(result: ActivityResultController.Result) {
        if (result.data != null) {
            val locationManager = Host.instance.model.getLocationManager()
            locationManager.notifyLocationChanged()
            locationManager.pulseWorker()
        }
        if (result.resultCode == 1) {
            openSendWeatherDialog()
        } else {
            win.refreshUi()
        }
        updateSystemUi()
    }

    /**
     * Runs a settings action deferred by onSettingsResult, then resets the slot to -1.
     */
    override fun onPostResume() {
        if (debugLogs) {
            Logger.log("MainFragment.onPostResume()")
        }
        isPostResumed = true
        val action = pendingSettingsAction
        if (action != -1) {
            handleSettingsAction(action)
            pendingSettingsAction = -1
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (debugLogs) {
            Logger.log("onWindowFocusChanged(), hasFocus=$hasFocus")
        }
        hasWindowFocus = hasFocus
    }

    /**
     * The one-shot listener handles the result, then balances the window count only for a live
     * result.
     */
    fun openCurrentWeatherSettings() {
        log("openCurrentWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, CurrentWeatherSettingsActivity::class.java)
        activityResultController.resultEvent.once { result: ActivityResultController.Result ->
            onCurrentWeatherSettingsResult(result)
            val isAfterNativeWindow = result.args[0] as Boolean
            log("openCurrentWeatherSettings(), isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
        }
        activityResultController.startWithDefaultCode(this, intent)
    }

    /**
     * If the photo URI or the capture intent cannot be made, nothing starts and takePictureUri
     * keeps its old value.
     */
    fun takePhoto() {
        val uri = CameraPhotoUri.createPhotoUri(requireContext()) ?: return
        val intent = CameraIntents.createCaptureIntent(requireActivity(), uri) ?: return
        takePictureUri = uri.toString()
        activityResultController.startForResult(26, this, intent)
    }

    fun openSubscription(source: Int) {
        openSubscriptionActivity(source)
    }

    /**
     * Legacy UI only ORs one flag into the decor view and returns before insets are applied. TV
     * hides the system bars through the insets controller. Otherwise the flags are chosen from
     * full-screen state, with immersive mode overriding them, plus one more bit where immersive is
     * supported.
     */
    fun updateSystemUi() {
        val window = requireActivity().window
        if (BuildInfo.isLegacyUi()) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or 0x800
            return
        }
        applyWindowInsets()
        SystemContext.get().getMainThread().assertThread()
        if (RuntimeFlags.isTv) {
            val controller = WindowInsetsControllerCompat(window, mainContentLayout)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.setSystemBarsBehavior(2)
            return
        }
        var flags = if (isFullScreen()) 5380 else 0
        if (GeneralOptions.isImmersiveMode) {
            flags = 5894
        }
        if (BuildInfo.isImmersiveSupported()) {
            flags = flags or 0x800
        }
        mainContentLayout.systemUiVisibility = flags
    }

    /**
     * The help listener removes itself on its first event and balances the count through the popup
     * path.
     */
    fun openHelp() {
        helpController.getEvents().add(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                helpController.getEvents().remove(this)
                onAfterNativePopupClosed()
            }
        })
        log("openHelp(), before native-window open")
        onBeforeNativeWindowOpen()
        helpController.show()
    }

    /**
     * A second open is ignored. Search starts in initial-home mode when no fixed home is set or
     * when the caller forces it.
     */
    fun openLocationSearch(forceInitialHomeSearch: Boolean = false) {
        val fragment = findLocationSearchFragment()
        if (fragment != null) {
            Logger.logTagged("MainFragment", "openLocationSearch: already openned")
            return
        }
        showLocationSearch(Host.instance.model.getLocationManager().getFixedHomeId() == null || forceInitialHomeSearch)
    }

    fun openOptionsActivity() {
        if (debugLogs) {
            Logger.log("MainFragment.openOptionsActivity()")
        }
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, SettingsActivity::class.java)
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        activityResultController.startForResult(19, this, intent)
    }

    /**
     * A geo location uses the device's geo coordinates. A NaN latitude from either source falls
     * back to the location info's earth position; for example, a fixed city gives NaN here and
     * then the city's own position. The result listener balances the count for live results.
     */
    fun openRadarActivity() {
        log("openRadarActivity(), before native-window open")
        onBeforeNativeWindowOpen()
        GeneralOptions.markFeatureSeen("radar")
        GeneralOptions.radarLastUseTimestamp = TimeUtils.getCurrentTime()
        val location = win.getModel().location
        val locationManager = location.locationManager
        var latitude: Double
        var longitude: Double
        if (location.isGeoLocation()) {
            val geoLocationInfo = locationManager.myGeoLocation
            latitude = geoLocationInfo.latitude
            longitude = geoLocationInfo.longitude
        } else {
            latitude = Double.NaN
            longitude = Double.NaN
        }
        if (latitude.isNaN()) {
            val earthPosition = getLocationInfo().getEarthPosition()
            latitude = earthPosition.latitude
            longitude = earthPosition.longitude
        }
        val intent = Intent(context, RadarActivity::class.java)
        intent.putExtras(RadarFragment.buildArgs(latitude, longitude, location.id))
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        activityResultController.resultEvent.once { result: ActivityResultController.Result ->
            onRadarClosed(result)
        }
        activityResultController.startWithDefaultCode(this, intent)
    }

    /**
     * The open flag is set before show and cleared by the dismiss listener, so only one report
     * dialog can be open.
     */
    fun openSendWeatherDialog() {
        if (isSendWeatherDialogOpen) {
            severe("ReportWeatherDialog is already open")
            return
        }
        isSendWeatherDialogOpen = true
        val dialog = ReportWeatherDialogFragment()
        dialog.dismissListener = DialogInterface.OnDismissListener {
            onSendWeatherDialogDismiss(dialog)
        }
        dialog.show(parentFragmentManager, "send_weather_dialog")
    }

    fun openLiveWallpaper() {
        startLiveWallpaperActivity()
    }

    fun hideProgress() {
        progressView.visibility = View.GONE
    }

    /**
     * Returns quietly after disposal and throws if it is called twice. Windows that were opened
     * before ready are passed to the window, the launch count is incremented, and timers, touch
     * and key hooks and billing are started.
     */
    fun afterAppReady() {
        Logger.logTagged("MainFragment", "afterAppReady")
        if (isDisposed()) {
            return
        }
        check(!isAppReady) { "App already started" }
        isAppReady = true
        if (childWindowCount != 0) {
            win.setChildWindowCount(childWindowCount)
        }
        statisticsController.onAppReady()
        prepareAppReady()
        YoAlarmInitReceiver.initAlarms(activity)
        setLocationInfo(checkNotNull(win.getModel().location.getInfo()))
        val launchCount = LaunchOptions.getLaunchCount() + 1L
        LaunchOptions.setLaunchCount(launchCount)
        AnalyticsManager.setUserProperty("launch_count", "" + launchCount)
        fpsViewController = FpsViewController(this)
        fpsViewController.start()
        hideSystemUiTimer.start()
        exitAdController.start()
        val glController = win.getGlController()
        glController.getGlView().onTouch.add(onTouch)
        if (DeviceUtils.hasHardwareKeyboard()) {
            glController.getGlView().setOnKeyListener(onGlViewKey)
        }
        if (BuildInfo.isBillingSupported()) {
            val controller = SubscriptionController(this)
            subscriptionController = controller
            controller.start()
        }
        if (isStarted) {
            onStartAfterAppReady()
        }
        // When paused, the app is paused only if no native window is open; otherwise the resume
        // work runs now.
        if (isPausedState()) {
            if (childWindowCount == 0) {
                onApplicationPause()
            }
        } else {
            resumeAfterAppReady()
        }
        onOptionsChanged()
        val model = YoModel
        model.options.onChange.add(onOptionsChange)
        // The parked intent is handled once. The first guide starts only if that intent was not
        // handled and no onboarding, TV or automotive mode is active.
        val intent = appReadyIntent
        var isIntentHandled = false
        if (intent != null) {
            isIntentHandled = afterAppReadyHandleIntent(intent)
            appReadyIntent = null
        }
        if (!isIntentHandled) {
            if (!win.getOnboarding().isActive() && !RuntimeFlags.isTv && !RuntimeFlags.isAutomotive) {
                win.surfaceSource.startFirstGuide()
            }
        }
        // A parked result is replayed with isAfterNativeWindow false, so its handler does not
        // balance the window count.
        val result = appReadyActivityResult
        if (result != null) {
            handleActivityResult(result.requestCode, result.resultCode, result.data, false)
        }
        landscapeOrganizerController.applyPendingResult()
        testController.onAppReady()
        if (RuntimeFlags.isDebug) {
            val task = FilePurgeManager.watcherTask
            task.onStartSignal.listen(onFileTasksStart)
            task.onFinishSignal.add(onFileTasksFinish)
        }
        val alarm = pendingAlarm
        if (alarm != null) {
            alarmController?.onAlarmStarted(alarm)
            pendingAlarm = null
        }
        if (BuildInfo.store == StoreType.HUAWEI) {
            appUpdateController?.checkUpdate(0) { _: RsError? ->
                log("testAppUpdate(), callback")
            }
        }
        if (RuntimeFlags.isDebug) {
            runTests()
        }
        fiveStarDialogController.ratingThreshold = model.remoteConfig.getLongParameter("five_star_trick_min_stars").toInt()
    }

    /**
     * All app permission requests share controller request code 2.
     */
    fun requestAppPermissions(permissions: Array<String>, callback: PermissionCallback) {
        permissionUiController.request(2, permissions, callback)
    }

    fun openWeatherAlert(abstractId: String, alertId: String) {
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, WeatherAlertActivity::class.java)
        intent.putExtra("abstractId", abstractId)
        intent.putExtra("alertId", alertId)
        activityResultController.resultEvent.once { _: ActivityResultController.Result ->
            onAfterNativeActivityClosed()
        }
        activityResultController.startWithDefaultCode(this, intent)
    }

    /**
     * Automotive and TV open their menus on the GL thread and report the key as handled; other
     * devices return false.
     */
    fun handleMenuKey(): Boolean {
        if (RuntimeFlags.isAutomotive) {
            win.getGlThread().execute(object : ExecutionMode {
                override fun run() {
                    win.getAutomotiveController().openMenu()
                }
            })
            return true
        }
        if (RuntimeFlags.isTv) {
            win.getGlThread().post {
                win.getTvController().openMenu()
            }
            return true
        }
        return false
    }

    fun openWeatherAlertList(abstractId: String) {
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, WeatherAlertListActivity::class.java)
        intent.putExtra("abstractId", abstractId)
        activityResultController.resultEvent.once { _: ActivityResultController.Result ->
            onAfterNativeActivityClosed()
        }
        activityResultController.startWithDefaultCode(this, intent)
    }

    /**
     * Throws when the GL thread is not ready. The count is not decremented here: onResume does it
     * after the activity has returned.
     */
    fun onAfterNativeActivityClosed() {
        log("onAfterNativeActivityClosed()")
        if (!win.isGlReady()) {
            throw RuntimeException("gl thread is not ready")
        }
        isChildWindowClosing = true
        win.onNativeWindowClosed()
    }

    fun openWeatherSettings() {
        log("openWeatherSettings(), before native-window open")
        onBeforeNativeWindowOpen()
        val intent = Intent(activity, WeatherSettingsActivity::class.java)
        activityResultController.resultEvent.once { result: ActivityResultController.Result ->
            onWeatherSettingsResult(result)
            val isAfterNativeWindow = result.args[0] as Boolean
            log("after weather settings, isAfterNativeWindow=$isAfterNativeWindow")
            if (isAfterNativeWindow) {
                onAfterNativeActivityClosed()
            }
        }
        activityResultController.startWithDefaultCode(this, intent)
    }

    /**
     * Throws when the GL thread is not ready. Unlike the activity path, it decrements the count at
     * once.
     */
    fun onAfterNativePopupClosed() {
        log("onAfterNativePopupClosed()")
        if (!win.isGlReady()) {
            throw RuntimeException("gl thread is not ready")
        }
        childWindowCount--
        win.onNativeWindowClosed()
    }

    fun pickPhoto() {
        val intent = ShareIntents.createPhotoPickerIntent()
        activityResultController.startForResult(24, this, intent)
    }

    /**
     * Counting starts even before app-ready, and afterAppReady passes the count to the window.
     * Only after ready is the window itself told that a native window opened.
     */
    fun onBeforeNativeWindowOpen() {
        log("onBeforeNativeWindowOpen()")
        if (isDisposed()) {
            return
        }
        childWindowCount++
        if (!isAppReady) {
            return
        }
        win.onNativeWindowOpen()
    }

    /**
     * In-app review runs only when the remote flag allows it and the store and device qualify, and
     * review needs the controller made in onCreate. The callback and the other branch both end on
     * the store rate page.
     */
    fun requestReview() {
        if (YoModel.remoteConfig.getBoolean("in_app_reviews") && isInAppReviewSupported()) {
            val controller = checkNotNull(reviewController)
            controller.requestReview(requireActivity()) {
                YoModelHelper.openStoreRatePage(requireActivity())
            }
            return
        }
        YoModelHelper.openStoreRatePage(requireActivity())
    }

    /**
     * Code 25 has no registered handler, so the result falls through handleActivityResult to the
     * stored callback.
     */
    fun openSkyEditor(landscapeId: String, callback: () -> Unit) {
        val uri = Uri.parse(landscapeId)
        val intent = LandscapeEditorIntents.create(
            requireContext(),
            uri,
            bundleOf("EXTRA_SCREEN" to ValdeRoType.SKY_EDITOR.getId())
        )
        editLandscapeSkyCallback = callback
        activityResultController.startForResult(25, this, intent)
    }

    /**
     * Storage permission uses controller request code 3.
     */
    fun requestStoragePermission(callback: PermissionCallback) {
        permissionUiController.request(3, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), callback)
    }

    /**
     * A search fragment must be attached, or checkNotNull throws. Results that carry a location id
     * are pushed with their resolved flag.
     */
    fun onLocationSearchResult(result: LocationSearchResult) {
        val fragment = checkNotNull(findLocationSearchFragment())
        fragment.getController().onResultHandled(result)
        val locationId = result.getLocationId()
        val isResolved = result.isResolved()
        if (locationId != null) {
            backStackController.pushSearchResult(locationId, isResolved)
        }
        win.refreshUi()
    }

    fun setLocationInfo(value: LocationInfo) {
        Clock.getMainThread().assertThread()
        locationInfo = value
    }

    fun share() {
        shareController.share()
    }

    /** Debug and beta builds: the options are read anew and the window reloads with them. */
    fun resetToDefaults() {
        YoModel.options.invalidate()
        win.reload()
    }

    /**
     * After app-ready the result is handled live, with isAfterNativeWindow true. Before that it is
     * parked.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (debugLogs) {
            Logger.log("MainFragment.onActivityResult(), requestCode=$requestCode")
        }
        if (isAppReady) {
            handleActivityResult(requestCode, resultCode, data, true)
            return
        }
        if (appReadyActivityResult != null) {
            Logger.warning("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten")
        }
        appReadyActivityResult = PendingActivityResult(requestCode, resultCode, data)
    }

    /**
     * Waits for a layout pass in which the view's width differs from the width before the change.
     * That pass removes the listener, reapplies the system UI and emits onResize.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val orientation = newConfig.orientation
        super.onConfigurationChanged(newConfig)
        if (currentOrientation != orientation) {
            currentOrientation = orientation
            val viewTreeObserver = requireView().viewTreeObserver
            val width = requireView().width
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (requireView().width != width) {
                        requireView().viewTreeObserver.removeOnGlobalLayoutListener(this)
                        updateSystemUi()
                        onResize.emit()
                    }
                }
            })
        }
    }

    /**
     * Restores the camera URI and mirrors the activity's paused state. On recreation it detaches a
     * leftover search fragment until app-ready, and it creates the review controller once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            takePictureUri = savedInstanceState.getString("param_last_take_picture_uri")
        }
        savedState = savedInstanceState
        isFirstCreate = savedInstanceState == null
        val activity = requireActivity()
        if (activity is MainActivity) {
            setPausedState(activity.isPaused())
        }
        if (!isFirstCreate) {
            val fragment = findLocationSearchFragment()
            restoreLocationSearch = fragment != null
            if (fragment != null) {
                childFragmentManager.beginTransaction().detach(fragment).commit()
            }
        }
        FragmentRegistry.add(this)
        if (reviewController == null) {
            reviewController = Host.factory.createPlatform()
        }
    }

    /**
     * Reads the debug switches, then stops early on a startup error, a missing native library or a
     * missing resource. An early return leaves win and the controllers unset.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (debugLogs) {
            Logger.log("MainFragment.onCreate(), action=" + requireActivity().intent.action)
        }
        val intent = requireActivity().intent
        testingWidgets = intent.getBooleanExtra("testing_widgets", false)
        testingSubscriptions = intent.getBooleanExtra("testing_subscriptions", false)
        testingSale = intent.getBooleanExtra("testing_sale", false)
        testLandscapeCard = intent.getBooleanExtra("test_landscape_card", false)
        testingWeatherSettings = intent.getBooleanExtra("testing_weather_settings", false)
        testingWithTestController = intent.getBooleanExtra("testing_with_test_controller", false)
        testingOpenComment = intent.getBooleanExtra("testing_open_comment", false)
        testingAlarm = intent.getBooleanExtra("testing_alarm", false)
        testingRadar = intent.getBooleanExtra("testing_radar", false)
        testingLocationSearch = intent.getBooleanExtra("testing_location_search", false)
        testingLandscapeOrganizer = intent.getBooleanExtra("testing_landscape_organizer", false)
        testingLandscapeOrganizerScroll = intent.getBooleanExtra("testing_landscape_organizer_scroll", false)
        testingEditLandscape = intent.getBooleanExtra("testing_edit_landscape", false)
        val startTime = System.currentTimeMillis()
        val view = inflater.inflate(R.layout.mobile_root_fragment, container, false)
        AppBootstrap.update(false)
        requireActivity().window.setBackgroundDrawable(null)
        val launchError = Host.instance.startupError
        if (launchError != null) {
            showLaunchErrorDialog(launchError)
            return view
        }
        if (SystemContext.nativeMissing) {
            IncompatibleVersionDialog.createDialog(requireActivity(), "rslib").show()
            ErrorReporter.report(RuntimeException("Rslib load error reported"))
            return view
        }
        val missingResource = AppContext.loadFailedReason
        if (missingResource != null) {
            IncompatibleVersionDialog.createDialog(requireActivity(), missingResource).show()
            ErrorReporter.report(RuntimeException("Resource NOT found dialog shown"))
            return view
        }
        val count = createCount + 1
        createCount = count
        if (count > 1) {
            Logger.warning("MainFragment.onCreate() called more than 1 time, count=$count")
        }
        progressView = view.findViewById(R.id.progress_view)
        helpController = HelpController(this)
        if (BuildInfo.store != StoreType.HUAWEI) {
            deepLinkController = DeepLinkController(this)
        }
        overflowMenuController = OverflowMenuController(this)
        shareController = ShareController(this)
        fiveStarDialogController = RatingDialog(this)
        if (BuildInfo.store != StoreType.HUAWEI) {
            storeController = AppStoreController(this)
        }
        if (BuildInfo.isAlarmSupported()) {
            alarmController = AlarmController(this)
        }
        statisticsController = StatisticsController(this)
        exitAdController = ExitAdController(this)
        testController = TestController(this)
        permissionUiController = PermissionHelper(this)
        // Codes registered here: 19 settings, 21 location properties, 22 landscape editor, 23
        // subscription, 24 photo picker, 26 camera. Code 20 is registered when location search
        // attaches.
        activityResultController = ActivityResultController()
        activityResultController.register(19, onSettingsActivityResult)
        activityResultController.register(21, onLocationPropertiesResult)
        activityResultController.register(22, onValdeRoResult)
        activityResultController.register(23, onSubscriptionResult)
        activityResultController.register(23, onSubscriptionResult)
        activityResultController.register(24, onPickPhotoResult)
        activityResultController.register(26, onTakePhotoResult)
        // The update controller exists for one store, for non-debug runs and for test builds.
        if (BuildInfo.store == StoreType.HUAWEI || !RuntimeFlags.isDebug || BuildInfo.isTestBuild()) {
            appUpdateController = AppUpdateController(this)
        }
        landscapeOrganizerController = LandscapeOrganizerController(this)
        landscapeCardController = LandscapeCardController(landscapeOrganizerController)
        landscapeCardController.setLandscapeOrganizerController(landscapeOrganizerController)
        if (savedInstanceState != null) {
            landscapeOrganizerController.onActivityRestored()
        }
        val layout = view.findViewById<RelativeLayout>(R.id.main_content)
        mainContentLayout = layout
        // Only a first creation handles the launch intent; a parse error in its input shows a
        // toast but does not stop startup.
        if (isFirstCreate) {
            handleIntent(intent)
        }
        val input = YoActivityInput()
        try {
            input.parse(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, I18n.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        // The window is wired to onGlReady and onAppReady before it starts, and its load task is
        // started right after, so the signals cannot fire before their listeners exist.
        win = MainViewController(this, view)
        win.attachContent(layout)
        win.input = input
        win.onGlReady.listen(onGlReady)
        win.onAppReady.listen(onAppReady)
        win.handleIntent(intent)
        win.start()
        val loadTask = checkNotNull(win.getLoadTask())
        loadTask.start()
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.configChangeEvents.add(onActivityEvent)
        }
        currentOrientation = requireContext().resources.configuration.orientation
        activity.volumeControlStream = 3
        hideSystemUiTimer = DelayTimer(5000L, 1)
        hideSystemUiTimer.onTick.add(onHideSystemUiTick)
        // The back stack is built after the window because it takes the window.
        backStackController = BackStackController(win)
        // Home is the back stack's root and never pushed; an alert notification asks for it.
        input.locationId?.takeIf { it != "#home" }?.let { backStackController.push(it) }
        // Insets are stored and applied each time they arrive; the listener returns them
        // unchanged.
        if (EdgeToEdge.isEnabled(requireContext())) {
            if (Build.VERSION.SDK_INT >= 29) {
                requireActivity().window.isNavigationBarContrastEnforced = false
            }
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                windowInsets = insets
                applyWindowInsets()
                insets
            }
        }
        val endTime = Clock.currentTimeMillis()
        if (debugLogs) {
            Logger.log("MainFragment.onCreateView(), ms=" + (endTime - startTime))
        }
        return view
    }

    /**
     * Releases a held alarm wake lock and marks the fragment disposed before super.
     */
    override fun onDestroy() {
        val activity = requireActivity()
        if (activity is MainActivity) {
            if (activity.isWakeLockHeld()) {
                activity.releaseAlarmWakeLock2()
            }
        }
        YoModel.ad.consentController
        setDisposed(true)
        if (debugLogs) {
            Logger.log("MainFragment.onDestroy()")
        }
        super.onDestroy()
    }

    /**
     * Disposal is set first, so posted blocks that test isDisposed drop out. Without a window only
     * super runs. Controllers are released, and GL hooks are removed only when the GL thread is
     * ready.
     */
    override fun onDestroyView() {
        setDisposed(true)
        if (debugLogs) {
            Logger.log("MainFragment.onDestroyView()")
        }
        if (!::win.isInitialized) {
            super.onDestroyView()
            return
        }
        win.onGlReady.unlisten(onGlReady)
        win.onAppReady.unlisten(onAppReady)
        LaunchOptions.setLastDestroyTime(TimeUtils.getCurrentTime())
        helpController.release()
        deepLinkController?.dispose()
        deepLinkController = null
        win.surfaceSource.stop()
        popupController?.dispose()
        popupController = null
        hideSystemUiTimer.onTick.remove(onHideSystemUiTick)
        overflowMenuController.stop()
        shareController.dispose()
        fiveStarDialogController.release()
        storeController?.dispose()
        storeController = null
        alarmController?.dispose()
        permissionUiController.dispose()
        activityResultController.clear()
        statisticsController.dispose()
        if (isAppReady) {
            fpsViewController.dispose()
        }
        exitAdController.dispose()
        subscriptionController?.dispose()
        subscriptionController = null
        appUpdateController?.dispose()
        appUpdateController = null
        if (isAppReady) {
            YoModel.options.onChange.remove(onOptionsChange)
        }
        if (RuntimeFlags.isDebug) {
            val task = FilePurgeManager.watcherTask
            task.onStartSignal.unlisten(onFileTasksStart)
            task.onFinishSignal.remove(onFileTasksFinish)
        }
        val activity = requireActivity()
        if (activity is MainActivity) {
            activity.configChangeEvents.remove(onActivityEvent)
        }
        if (win.isGlReady()) {
            val glController = win.getGlController()
            val glView = glController.getGlView()
            val mainContent: ViewGroup = requireView().findViewById<RelativeLayout>(R.id.main_content)
            glView.onTouch.remove(onTouch)
            glView.setOnKeyListener(null)
            mainContent.removeView(glView)
            // The GL thread is paused before the location info is read and the listeners removed,
            // so no location change can run on it during removal.
            if (areLocationListenersAdded) {
                win.getGlThread().setPaused(true)
                val location = win.getModel().location
                setLocationInfo(checkNotNull(location.getInfo()))
                location.changes.remove(onLocationChange)
                glController.getScreen().getTopBar()?.getTitleButton()?.onAction?.remove(onTitleAction)
            }
        }
        win.dispose()
        // A landscape load that is still running is cancelled.
        val loadTask = landscapeLoadTask
        if (loadTask != null) {
            if (loadTask.isRunning) {
                loadTask.cancel()
            }
            landscapeLoadTask = null
        }
        cancelValidateOngoingNotificationTask()
        backStackController.release()
        landscapeOrganizerController.onDestroyView()
        super.onDestroyView()
    }

    /**
     * The paused state and the Host pause happen before the window check, so they apply even after
     * a failed startup. Before app-ready only the window is paused. The app pauses only when no
     * native window is open, and the HTTP cache is flushed after that.
     */
    override fun onPause() {
        super.onPause()
        if (debugLogs) {
            Logger.log("MainFragment.onPause()")
        }
        setPausedState(true)
        isPostResumed = false
        if (!::win.isInitialized) {
            return
        }
        win.onPause()
        if (!isAppReady) {
            return
        }
        alarmController?.onPause()
        if (childWindowCount == 0) {
            onApplicationPause()
        }
        flushHttpCache()
    }

    /**
     * Only codes that the permission helper has pending are forwarded.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (!permissionUiController.isPending(requestCode)) {
            return
        }
        permissionUiController.onResult(requestCode, permissions, grantResults)
    }

    /**
     * The app resumes only when no native window is counted. Then a closing activity's count is
     * dropped, so returning from one activity skips this resume.
     */
    override fun onResume() {
        if (debugLogs) {
            Logger.log("MainFragment.onResume(), childWindowCount=$childWindowCount, isChildWindowClosing=$isChildWindowClosing")
        }
        super.onResume()
        setPausedState(false)
        if (!::win.isInitialized) {
            return
        }
        if (childWindowCount == 0) {
            win.onAppResume()
        }
        if (isChildWindowClosing) {
            isChildWindowClosing = false
            childWindowCount--
        }
        updateSystemUi()
        win.onResume()
        if (isAppReady) {
            resumeAfterAppReady()
        }
        if (shareOnResume) {
            shareOnResume = false
            shareController.share()
        }
        appUpdateController?.listenForInstallFinish()
    }

    /**
     * Only the camera URI is saved, under the key that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val uri = takePictureUri
        if (uri != null) {
            outState.putString("param_last_take_picture_uri", uri)
        }
    }

    /**
     * The alarm listener is added before super, and the monitor is activated. Radar capabilities
     * load once the host is ready and the remote flag allows it.
     */
    override fun onStart() {
        if (BuildInfo.isAlarmSupported()) {
            val alarmMonitor = Host.instance.getAlarmMonitor()
            alarmMonitor.onAlarmStarted.add(onAlarmStarted)
            alarmMonitor.isActive = true
        }
        val startTime = System.currentTimeMillis()
        super.onStart()
        isStarted = true
        countActivitySession()
        if (isAppReady) {
            onStartAfterAppReady()
        }
        if (::win.isInitialized) {
            win.onStart()
        }
        Host.instance.whenReady(object : ExecutionMode {
            override fun run() {
                if (isDisposed()) {
                    return
                }
                val model = YoModel
                if (model.remoteConfig.getBoolean("radar_load_caps_on_main_window_open")) {
                    model.radar.load()
                }
            }
        })
        val endTime = System.currentTimeMillis()
        if (debugLogs) {
            Logger.log("MainFragment.onStart(), ms=" + (endTime - startTime))
        }
    }

    /**
     * Stores the stop time that countActivitySession compares against, and detaches the alarm
     * monitor before the rest of the stop work.
     */
    override fun onStop() {
        LaunchOptions.setLastStopTime(TimeUtils.getCurrentTime())
        if (BuildInfo.isAlarmSupported()) {
            val alarmMonitor = Host.instance.getAlarmMonitor()
            alarmMonitor.isActive = false
            alarmMonitor.onAlarmStarted.remove(onAlarmStarted)
        }
        pendingAlarm = null
        if (debugLogs) {
            Logger.log("MainFragment.onStop()")
        }
        isStarted = false
        if (isAppReady) {
            onStopAfterAppReady()
        }
        if (::win.isInitialized) {
            win.onStop()
        }
        alarmController?.onStop()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startValidateOngoingNotificationTask()
    }

    /**
     * Full screen means edge-to-edge with the HUD hidden.
     */
    fun isFullScreen(): Boolean {
        return isEdgeToEdge() && !UiOptions.hud.isVisible
    }

    fun showProgress() {
        progressView.visibility = View.VISIBLE
        progressView.setText(I18n.get("Please wait..."))
    }

    fun isEdgeToEdge(): Boolean {
        return EdgeToEdge.isEnabled(requireContext())
    }

    /** The main screen is page 0: selecting it closes the test page shown over it. */
    fun selectPage(index: Int) {
        if (index != 0) return
        val current = childFragmentManager.findFragmentById(R.id.test_fragment_container) ?: return
        childFragmentManager.beginTransaction().remove(current).commitAllowingStateLoss()
    }

    /**
     * Main thread only. It throws until afterAppReady has stored the first location info.
     */
    fun getLocationInfo(): LocationInfo {
        Clock.getMainThread().assertThread()
        return checkNotNull(locationInfo)
    }

    /**
     * Before app-ready Back is not consumed. After it, Back goes in order to the alarm, the test
     * page, the landscape editor, the search, a landscape card, the organizer, and finally the
     * window's check, which calls exitApp unless it was cancelled. Once ready, every path returns
     * true.
     */
    override fun onBackPressed(): Boolean {
        if (debugLogs) {
            Logger.log("MainFragment.onBackPressed()")
        }
        if (!isAppReady) {
            return false
        }
        val alarmController = alarmController
        if (alarmController != null && alarmController.onBackPressed()) {
            return true
        }
        val testFragment = childFragmentManager.findFragmentById(R.id.test_fragment_container)
        if (testFragment != null && testFragment.isVisible) {
            testController.toggle()
            return true
        }
        val editFragment = childFragmentManager.findFragmentById(R.id.landscape_edit_fragment) as? BaseFragment
        if (editFragment != null && editFragment.consumesBackPress()) {
            return true
        }
        val searchFragment =
            childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment?
        if (searchFragment != null && searchFragment.consumesBackPress()) {
            return true
        }
        val fragmentManager = childFragmentManager
        val organizerFragment: Fragment? = fragmentManager.findFragmentById(R.id.landscape_organizer_container)
        if (organizerFragment != null && organizerFragment is LandscapeCardFragment) {
            fragmentManager.popBackStack()
            return true
        }
        if (landscapeOrganizerController.onBackPressed()) {
            return true
        }
        win.invokeCallbackWithCheck { isCancelled: Boolean ->
            if (!isCancelled) {
                exitApp()
            }
        }
        return true
    }

    /**
     * Replaces the activity's intent, parses the new input for the next resume, then passes the
     * intent both to handleIntent and to the window.
     */
    override fun onNewIntent(intent: Intent) {
        val startTime = System.currentTimeMillis()
        if (debugLogs) {
            log("MainFragment.onNewIntent(), action=" + intent.action)
        }
        requireActivity().intent = intent
        val input = YoActivityInput()
        try {
            input.parse(intent)
        } catch (e: YoActivityInputException) {
            Toast.makeText(activity, I18n.get("Landscape load error"), Toast.LENGTH_SHORT).show()
        }
        pendingInput = input
        handleIntent(intent)
        win.handleIntent(intent)
        val endTime = System.currentTimeMillis()
        if (debugLogs) {
            log("MainFragment.onCreateView(), ms=" + (endTime - startTime))
        }
    }

    /** The host's paused state follows the main screen (Host.pause and Host.resume). */
    private fun setPausedState(paused: Boolean) {
        pausedState = paused
        if (paused) {
            Host.pause()
        } else {
            Host.resume()
        }
    }

    /** The window's mode by its number (AppWindow.WindowMode); the system bars follow it. */
    fun applyMode(mode: Int) {
        // The mode number indexes the enum's values, so a number outside its range throws.
        win.setWindowMode(app.window.AppWindow.WindowMode.values()[mode])
        updateSystemUi()
    }

    /**
     * Starts false and is first set in onCreate from the activity's paused state.
     */
    private var pausedState = false

    fun isPausedState(): Boolean = pausedState

    // The names the controllers and guides call these by.

    fun exit() = exitApp()

    /** The window's own permission requests (MainFragment's are 2, location, and 3, storage). */
    fun requestPermissions(permissions: Array<String>, callback: xb.DialogBase) {
        permissionUiController.requestPermissions(4, permissions, callback)
    }

    fun onAfterNativePopupClosed2() = onAfterNativePopupClosed()

    fun onBeforeNativeWindowOpen2() = onBeforeNativeWindowOpen()

    /**
     * One parked activity result, replayed by afterAppReady.
     */
    inner class PendingActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent?)

    companion object {
        // Turns on the lifecycle and intent debug logs throughout the fragment.
        @JvmField
        var debugLogs: Boolean = false
    }
}
