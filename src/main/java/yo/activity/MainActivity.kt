/*
 * Hosts the app's fragments and relays its lifecycle to them. In onPreCreate it sets up an
 * edge-to-edge window. If it is not the task root it either relaunches itself in a fresh task or,
 * for an alarm-triggered intent, stays without building a fragment. The first fragment is
 * TvFragment on TV devices, the location onboarding explanation when onboarding is needed, and
 * MainFragment otherwise; onboarding swaps itself for MainFragment when its state changes.
 * Configuration, pause, resume and key events are re-emitted through FunctionSignal fields, while
 * back, new intents, post-resume and focus changes go to the current HostedFragment. Alarm
 * launches wake the screen and hold a shared wake lock, which a static instance count checks at
 * destroy.
 */
package yo.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import app.activity.FragmentHostActivity
import app.util.ContextUtils
import app.util.IntentUtils
import app.ui.cancelKeyguardDismiss
import app.ui.disableShowWhenLocked
import app.ui.disableTurnScreenOn
import app.ui.dismissKeyguard
import app.ui.enableShowWhenLocked
import app.ui.enableTurnScreenOn
import debug.DebugFlags
import app.model.StoreConfig
import app.device.info.LocationPermissions
import app.device.info.requireFalse
import permission.PermissionHelper
import app.debug.ConfigurationEvent
import app.debug.HostedFragment
import app.debug.MainFragment
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import device.DeviceInfo
import onboarding.LocationOnboardingController
import app.host.Host
import app.system.AppBootstrap
import app.analytics.Logger
import power.FullWakeLockHolder
import app.scene2.KeyEventInput
import res.MenuResources
import yo.app.R
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.tv.TvFragment
import app.analytics.Analytics2
import app.analytics.ErrorReporter

class MainActivity : FragmentHostActivity(
    Host.instance,
    R.id.dock,
) {
    /**
     * Emits a ConfigurationEvent after each onConfigurationChanged has run in the superclass.
     */
    val configChangeEvents: FunctionSignal = FunctionSignal()
    /**
     * Emits null on every onPause; resumeEvents emits only on an onResume that follows a pause.
     */
    private val pauseEvents: FunctionSignal = FunctionSignal()
    private val resumeEvents: FunctionSignal = FunctionSignal()
    /**
     * Emits a KeyEventInput for every key press, whatever the key, before the superclass handles
     * it.
     */
    val keyEvents: FunctionSignal = FunctionSignal()
    /**
     * Set in onBeforeDestroy; from then on mainScreen yields null, so later callbacks reach no
     * fragment.
     */
    private var destroyed2 = false
    /**
     * Starts true so that the first onResume emits resumeEvents; exitOnBack also reads it.
     */
    private var paused = true
    /**
     * True when this instance was created outside the task root. Such an instance builds no
     * fragment, and at destroy it neither releases the wake lock nor resets firstLaunch.
     */
    private var notTaskRoot: Boolean = false
    var onboarding: LocationOnboardingController? = null
    /**
     * Refers to the same holder object in every instance, so isHeld reports a lock requested by
     * any of them.
     */
    private val wakeLock: FullWakeLockHolder = FullWakeLockHolder
    /**
     * Receives permission results only for the request codes it reports that it handles.
     */
    val permissionHandler: PermissionHelper = PermissionHelper(this)

    init {
        immersive = false
    }

    private fun createInitialFragment(): Fragment {
        if (AppBootstrap.isTvDevice) {
            return TvFragment()
        } else {
            val model = YoModel
            val locationManager = model.locationManager
            // Onboarding runs only if all of these hold: it was never started, location permission
            // is missing, location is available, the remote config flag is on and there is no
            // fixed home id.
            val onboardingNeeded = !AppOptions.isLocationOnboardingStarted() && !LocationPermissions.isGranted() && DeviceInfo.isLocationAvailable() && model.remoteConfig.getBoolean("location_onboarding") && locationManager.getFixedHomeId() == null
            // Logged on its own, whether or not onboarding is shown.
            if (!locationManager.hasFixedHome() && model.remoteConfig.wasDownloaded) {
                Analytics2.logEvent("onboarding_perms_rcd", null)
            }

            if (onboardingNeeded) {
                val onboarding = LocationOnboardingController(this)
                requireFalse(onboarding.isCompleted, "Already started")
                // Any state change, whatever its value, swaps in MainFragment and then stops and
                // clears the controller.
                onboarding.stateChanged.addListenerNow(object : ObjectEventListener<Any?> {
                    fun onStateChanged(isComplete: Boolean) {
                        showHomeFragment()
                        releaseOnboarding()
                    }

                    override fun onEvent(value: Any?) {
                        onStateChanged(value as Boolean)
                    }
                })
                val fragment = onboarding.createExplanationFragment()
                // Kept so that onBackPressed and onboarding2 can reach it; the started flag is
                // stored before start, so later launches skip onboarding even if this one is cut
                // short.
                this.onboarding = onboarding
                AppOptions.setLocationOnboardingStarted(true)
                onboarding.start()
                return fragment
            } else {
                return MainFragment()
            }
        }
    }

    /**
     * Stops the controller if there is one and clears the field, so a second call does nothing.
     */
    private fun releaseOnboarding() {
        val onboarding = this.onboarding
        if (onboarding != null) {
            onboarding.stop()
        }
        this.onboarding = null
    }

    /**
     * Casts the current fragment, so callers test its type first; yields null once the activity is
     * destroyed.
     */
    private val mainScreen: HostedFragment?
        get() = if (destroyed2) {
            null
        } else getCurrentFragment() as HostedFragment?

    private fun processIntent(intent: Intent) {
    }

    private fun showHomeFragment() {
        replaceFragment(MainFragment())
    }

    override fun onPreCreate(bundle: Bundle?) {
        if (AppBootstrap.isTvDevice) {
            setTheme(R.style.YoTvTheme)
        }

        processIntent(intent)

        // Window setup runs only when ContextUtils.isAvailable accepts this activity; content is
        // laid out under the system bars and the status bar color is set to 0.
        if (ContextUtils.isAvailable(this)) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Below API 30 the legacy visibility flags request the same layout, plus immersive
            // mode when StoreConfig asks for it.
            if (Build.VERSION.SDK_INT < 30) {
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                if (StoreConfig.needsImmersiveMode()) {
                    window.decorView.systemUiVisibility =
                        window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
                }
            }
            window.statusBarColor = 0
            if (Build.VERSION.SDK_INT >= 28) {
                window.attributes.layoutInDisplayCutoutMode = 1
            }
        }

        val isTaskRoot = isTaskRoot
        val isTriggered =
            "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED" == intent.getAction()
        // An instance that is not the task root is marked and does no further setup here. Unless
        // it carries the alarm-triggered action, it grants its own package read access to the
        // intent's data URI, finishes, and restarts itself with a copy of the inbound intent in a
        // new, cleared task.
        if (!isTaskRoot) {
            this.notTaskRoot = true
            if (!isTriggered) {
                Logger.debug("MainActivity", "MainActivity.doBeforeCreate(): + $intent")
                Logger.debug("MainActivity", "MainActivity.doBeforeCreate(): finishing ... ")
                val intentData = intent.data
                if (intentData != null) {
                    try {
                        grantUriPermission(
                            packageName,
                            intentData,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ErrorReporter.logException(e)
                    }
                }
                finish()
                val intent1 = Intent(this, MainActivity::class.java)
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val inboundIntent = getIntent()
                IntentUtils.copyIntent(inboundIntent, intent1)
                startActivity(intent1)
            }
            return
        }
        // Reached only by a task-root instance; an alarm-triggered launch turns the screen on and
        // takes the wake lock here.
        firstLaunch = false
        if (isTriggered) {
            acquireAlarmWakeLock()
        }
    }

    override fun onInitHost(bundle: Bundle?) {
        setContentView(R.layout.main_activity)
        Logger.info(
            "MainActivity",
            "doCreate: ourInstanceCounter=$instanceCounter"
        )
        // Incremented after logging, so the log shows how many instances existed before this one.
        instanceCounter++
        if (DebugFlags.verboseChecks && getIntent().getBooleanExtra(
                "DEV_DC_ENABLED",
                false
            )
        ) {
            Logger.debug("MainActivity", "doCreate: DEV_DC_ENABLED!")
            DebugFlags.dcEnabled = true
            DebugFlags.isDebug = DebugFlags.dcEnabled
        }
    }

    /**
     * Returns no fragment for an instance outside the task root, which onPreCreate has already
     * finished unless it carries the alarm action.
     */
    override fun createFragment(bundle: Bundle?): Fragment? {
        if (this.notTaskRoot) {
            return null
        }
        val fragment = createInitialFragment()
        print("MainActivity", "doCreateFragment: $fragment")
        return fragment
    }

    /**
     * Only a task-root instance releases the shared wake lock. If the last instance goes away with
     * the lock still held, strict mode throws and otherwise the error is reported.
     */
    override fun onBeforeDestroy() {
        Logger.debug("MainActivity", "doDestroy: ourInstanceCounter=$instanceCounter")
        instanceCounter--
        if (!this.notTaskRoot && this.wakeLock.isHeld) {
            this.wakeLock.releaseWakeLock()
        }
        if (instanceCounter == 0 && this.wakeLock.isHeld) {
            if (DebugFlags.strictMode) {
                throw IllegalStateException("Wake lock NOT released")
            }
            ErrorReporter.logException(IllegalStateException("Wake lock NOT released"))
        }
        this.destroyed2 = true
        if (!this.notTaskRoot) {
            firstLaunch = true
        }
        releaseOnboarding()
    }

    /**
     * Turns the screen on, keeps it on, shows over the lock screen and asks to dismiss the
     * keyguard before requesting the wake lock; releaseAlarmWakeLock2 undoes each step in the same
     * order.
     */
    fun acquireAlarmWakeLock() {
        enableTurnScreenOn()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableShowWhenLocked()
        dismissKeyguard()
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.requestWakeLock()
    }

    val onboarding2: LocationOnboardingController?
        get() = this.onboarding

    /**
     * While paused the activity finishes directly instead of going through the superclass back
     * handling.
     */
    fun exitOnBack() {
        if (this.paused) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    fun isWakeLockHeld(): Boolean {
        return this.wakeLock.isHeld
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug("MainActivity", "MainActivity.onActivityResult(), requestCode=$requestCode")
    }

    /**
     * Back goes to onboarding first. With no current fragment it does nothing; otherwise a
     * MainFragment may consume it, and only then does the activity exit.
     */
    override fun onBackPressed() {
        val onboardingControl = this.onboarding
        if (onboardingControl != null && onboardingControl.onBackPressed()) {
            return
        }
        if (getCurrentFragment() == null) {
            return
        }
        if (getCurrentFragment() is MainFragment) {
            val mainScreen: HostedFragment? = mainScreen
            if (mainScreen?.onBackPressed() == true) {
                return
            }
        }
        exitOnBack()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.configChangeEvents.emit(ConfigurationEvent(newConfig))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuResources.mainMenu, menu)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        keyEvents.emit(KeyEventInput(event, event.getDownTime()))
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is forwarded only to a HostedFragment that is still attached to an activity.
        if (getCurrentFragment() != null && getCurrentFragment() is HostedFragment) {
            val mainScreen: HostedFragment? = mainScreen
            if (mainScreen?.activity != null) {
                val mainScreen: HostedFragment? = mainScreen
                if (mainScreen != null) {
                    mainScreen.onNewIntent(intent)
                }
                return
            }
            return
        }
    }

    override fun onPause() {
        super.onPause()
        this.paused = true
        pauseEvents.emit(null)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Forwards post-resume to the current fragment only when it is a HostedFragment and the
        // activity is not destroyed.
        if (getCurrentFragment() != null) {
            if (getCurrentFragment() is HostedFragment) {
                val mainScreen: HostedFragment? = mainScreen
                if (mainScreen != null) {
                    mainScreen.onPostResume()
                    return
                }
                return
            }
            return
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for codes the helper handles go only to it; all other codes go to the
        // superclass.
        if (this.permissionHandler.handles(requestCode)) {
            this.permissionHandler.handleResult(requestCode, permissions, grantResults)
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onRestart() {
        super.onRestart()
        Logger.debug("MainActivity", "MainActivity.onRestart()")
    }

    override fun onResume() {
        super.onResume()
        // Ignores an onResume without a prior onPause, so resumeEvents fires once per pause.
        if (!this.paused) {
            return
        }
        this.paused = false
        this.resumeEvents.emit(null)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes reach the current fragment only when it is a HostedFragment and the
        // activity is not destroyed.
        if (getCurrentFragment() is HostedFragment) {
            val mainScreen: HostedFragment? = mainScreen
            if (mainScreen != null) {
                mainScreen.onWindowFocusChanged(hasFocus)
            }
        }
    }

    fun isPaused(): Boolean {
        return this.paused
    }

    fun releaseAlarmWakeLock2() {
        Logger.debug("MainActivity", "$this.releaseAlarmWakeLock()")
        disableTurnScreenOn()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        disableShowWhenLocked()
        cancelKeyguardDismiss()
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        wakeLock.releaseWakeLock()
    }

    /**
     * Process-wide state shared by all instances: the live instance count used for the wake-lock
     * check, and firstLaunch, which task-root creation clears and the destruction of a task-root
     * instance sets again.
     */
    companion object {
        private var instanceCounter: Int = 0
        private var firstLaunch: Boolean = true

        init {
            // Runs once, when the companion is first initialised, and enables AppCompat vector
            // drawables from resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
