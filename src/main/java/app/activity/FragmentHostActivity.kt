/*
 * Activity base that holds back its real setup until a readiness source (either a ReadinessCheck
 * or a TaskReadyWaiter) reports ready, then calls onInitHost and fills an optional fragment
 * container. onCreate decides whether a fragment restored into the container survives. It then
 * runs onHostReady at once or registers it to run later, and the destroyed flag turns a late
 * callback into a no-op. hostReady records that setup ran, and only then do the destroy hooks
 * fire. Back presses go first to a BaseFragment in the container, then to onBackFallback.
 */
package app.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import app.model.StoreConfig
import debug.DebugFlags
import platform.ExecutionMode
import app.core.ReadinessCheck
import app.locale.LocaleManager
import app.platform.AppServices
import app.analytics.ErrorReporter
import res.AnimRes
import app.res.BoolRes
import app.analytics.Logger
import app.system.AppBootstrap
import rs.core.task.TaskEvent
import rs.core.task.TaskReadyWaiter
import yo.lib.mp.model.StoreUtil
import yo.ui.YoActivityCallbackListener

/**
 * Can be started async, where we get container after async init complete.
 */
abstract class FragmentHostActivity : AppCompatActivity {

    /**
     * Takes precedence in every readiness check; when it is null, taskAsyncAccess is asked
     * instead.
     */
    private val readiness: ReadinessCheck?
    private var started = false
    /**
     * Kept from onCreate for onInitHost and createFragment; cleared once the initial fragment has
     * been shown.
     */
    private var savedState: Bundle? = null
    /**
     * Set only when the host-ready task runs; it gates onBeforeDestroy and onAfterDestroy.
     */
    private var hostReady = false
    /**
     * Set at the start of onDestroy so that a readiness callback arriving later does nothing.
     */
    private var destroyed = false
    private var currentFragment: Fragment? = null
    /**
     * -1 means there is no fragment container, so no restore, initial fragment or back-press
     * lookup happens.
     */
    private var containerId = -1
    @JvmField
    protected var immersive = true
    /**
     * Assigned only by the two TaskReadyWaiter constructors.
     */
    private lateinit var taskAsyncAccess: TaskReadyWaiter
    private lateinit var onActivityStartListener: YoActivityCallbackListener

    constructor(readiness: ReadinessCheck?) : super() {
        this.readiness = readiness
    }

    constructor(readiness: ReadinessCheck?, containerId: Int) : this(readiness) {
        this.containerId = containerId
    }

    /**
     * Passes a null ReadinessCheck, so every readiness question goes to the waiter.
     */
    constructor(taskAsyncAccess: TaskReadyWaiter) : this(null as ReadinessCheck?) {
        this.taskAsyncAccess = taskAsyncAccess
    }

    constructor(taskAsyncAccess: TaskReadyWaiter, containerId: Int) : this(null as ReadinessCheck?) {
        this.containerId = containerId
        this.taskAsyncAccess = taskAsyncAccess
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclass hook that runs before savedState is stored and before any readiness logic.
        onPreCreate(savedInstanceState)
        savedState = savedInstanceState
        Logger.log(this.javaClass.simpleName + ".onCreate(): intent -> " + intent)
        // A bootstrap failure ends setup here: only the dialog is shown, and no listener, fragment
        // handling or readiness task is set up.
        if (AppBootstrap.lastError != null) {
            showIncompatibleDialog()
            return
        }
        val lifecycle = lifecycle
        // Lifecycle observer whose start signal notifies the tracker; onHostReady marks it ready.
        onActivityStartListener = YoActivityCallbackListener(lifecycle)
        val startSignal = onActivityStartListener.onStartSignal
        startSignal.add {
            AppServices.tracker?.onActivityStart()
            Unit
        }
        getLifecycle().addObserver(onActivityStartListener)
        // Readiness is sampled once here; any later change is seen only through the whenReady
        // callbacks below.
        val ready = readiness?.isReady() ?: taskAsyncAccess.isReady()
        val f: Fragment? = if (containerId != -1) supportFragmentManager.findFragmentById(containerId) else null
        var fragmentRestorable = true
        if (f is BaseFragment) {
            fragmentRestorable = (f as BaseFragment).isRestorable()
        }
        // A restored fragment is dropped when the host is not ready or the fragment refuses
        // restoration; commitNowAllowingStateLoss is used because this runs during onCreate with
        // restored state.
        if (f != null && (!ready || !fragmentRestorable)) {
            Logger.log(this.javaClass.simpleName + ".onCreate(): removing current fragment")
            supportFragmentManager
                .beginTransaction()
                .remove(f)
                .commitNowAllowingStateLoss()
        }
        // Only a ready host with a restorable fragment keeps it; every other combination removed
        // it above and leaves currentFragment null.
        if (ready && f != null && fragmentRestorable) {
            currentFragment = f
        }
        val hostReadyTask: ExecutionMode = object : ExecutionMode {
            override fun run() {
                // Guards against the callback firing after onDestroy has set destroyed.
                if (destroyed) {
                    return
                }
                hostReady = true
                onHostReady()
            }
        }
        if (ready) {
            // Runs synchronously, so onInitHost and the initial fragment happen before onCreate
            // returns.
            hostReadyTask.run()
        } else {
            if (readiness == null) {
                if (!taskAsyncAccess.isReady()) {
                    if (debugLogging) {
                        Logger.logWithTag(this.javaClass.simpleName, "waiting for taskAsyncAccess ...")
                    }
                    // Debug-only listener on the task's finish signal; checkNotNull throws if the
                    // waiter has no task.
                    checkNotNull(taskAsyncAccess.task).onFinishSignal.addListener { event: Any? ->
                        if (debugLogging) {
                            Logger.logWithTag(this.javaClass.simpleName, "taskAsyncAccess finished")
                        }
                    }
                }
                // Only one of the two registrations applies: the waiter when readiness is null,
                // otherwise readiness on the next line.
                taskAsyncAccess.whenReady(hostReadyTask)
            }
            readiness?.whenReady(hostReadyTask)
        }
        if (StoreConfig.useImmersiveMode()) {
            val decorView = window.decorView
            var uiOptions = decorView.systemUiVisibility
            // ORs the immersive flag into the existing decor visibility flags.
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE
            decorView.systemUiVisibility = uiOptions
        }
    }

    private fun onHostReady() {
        if (debugLogging) {
            Logger.logWithTag(this.javaClass.simpleName, "onHostReady: " + destroyed)
        }
        if (destroyed) {
            return
        }
        onActivityStartListener.setReady(true)
        onInitHost(savedState)
        // Plain assignment replaces every decor flag, including the immersive one added in
        // onCreate, with the light navigation bar flag. This happens on Android 10 and later, when
        // immersive is true and the dark navigation bar resource is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && immersive && !resources.getBoolean(BoolRes.dark_navigation_bar)) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        // The container is checked again because a restored fragment may already be in it; the
        // step is skipped while finishing.
        if (containerId != -1 && !isFinishing()) {
            currentFragment = supportFragmentManager.findFragmentById(containerId)
            if (currentFragment == null) {
                showInitialFragment()
            }
        }
    }

    private fun showIncompatibleDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val title = ":( " + AppBootstrap.lastError
        val message: String = LocaleManager.getString("This version of the app is not compatible with your device.") + " " +
            LocaleManager.getString("Please, install YoWindow from Google Play.")
        dialogBuilder.setMessage(message)
        dialogBuilder.setTitle(title)
        // Opens the product page in a new task, then finishes this activity.
        dialogBuilder.setPositiveButton(LocaleManager.getString("Open Google Play")) { d: DialogInterface?, i: Int ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse(StoreUtil.getProductPageUrl())
            startActivity(intent)
            finish()
        }
        ErrorReporter.report(RuntimeException("Resource NOT found dialog shown"))
        val dialog = dialogBuilder.create()
        // Any dismissal, including a cancel, also finishes the activity.
        dialog.setOnDismissListener { d: DialogInterface? -> finish() }
        dialog.show()
    }

    private fun handleBack() {
        // On Android 10 only, a task-root activity with an empty back stack finishes with
        // finishAfterTransition instead of the default back handling.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Subclasses can override this to change what happens when no fragment consumes the back
     * press.
     */
    protected open fun onBackFallback() {
        handleBack()
    }

    protected open fun onPreCreate(savedInstanceState: Bundle?) {
    }

    /**
     * Called once from onHostReady with the saved state, before the initial fragment is created.
     */
    protected abstract fun onInitHost(savedInstanceState: Bundle?)

    /** Builds the fragment shown when the container has no fragment. */
    protected open fun createFragment(savedInstanceState: Bundle?): Fragment? {
        return null
    }

    private fun showInitialFragment() {
        // Receives the same saved bundle as onInitHost; a null result leaves the container empty
        // but still clears savedState.
        val fragment = createFragment(savedState)
        currentFragment = fragment
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .replace(containerId, fragment)
                .commit()
        }
        savedState = null
    }

    fun isReady(): Boolean {
        return readiness?.isReady() ?: taskAsyncAccess.isReady()
    }

    /**
     * JvmName keeps this getter's JVM name distinct from the isReady() function.
     */
    val isReady: Boolean
        @JvmName("isReadyValue") get() = isReady()

    fun getCurrentFragment(): Fragment? {
        return currentFragment
    }

    /**
     * Unlike the restore in onCreate, this uses a normal commit, which runs asynchronously and
     * throws if the state is already saved.
     */
    protected fun replaceFragment(fragment: Fragment) {
        currentFragment = fragment
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .replace(containerId, fragment)
                .commit()
        }
    }

    fun replaceFragmentAnimated(fragment: Fragment) {
        currentFragment = fragment
        if (fragment != null) {
            // Pop transitions reuse the same resources swapped: popEnter uses exit and popExit
            // uses enter.
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    AnimRes.enter,
                    AnimRes.exit,
                    AnimRes.exit,
                    AnimRes.enter
                )
                .replace(containerId, fragment)
                .commit()
        }
    }

    override fun finish() {
        Logger.log(this.javaClass.simpleName + ".finish()")
        super.finish()
    }

    override fun onBackPressed() {
        // Before readiness, no fragment is consulted.
        if (!isReady()) {
            onBackFallback()
            return
        }
        var currentFragment: BaseFragment? = null
        // Looks the fragment up in the container rather than using the currentFragment field,
        // which this local shadows.
        if (containerId != -1 && supportFragmentManager.findFragmentById(containerId) is BaseFragment) {
            currentFragment = supportFragmentManager.findFragmentById(containerId) as BaseFragment
        }
        // A consuming fragment handles back itself, so the fallback is skipped.
        if (currentFragment != null && currentFragment.consumesBackPress()) {
            return
        }
        onBackFallback()
    }

    protected open fun onBeforeDestroy() {
    }

    protected open fun onAfterDestroy() {
    }

    override fun onDestroy() {
        if (debugLogging) {
            Logger.log(this.javaClass.simpleName + ".onDestroy()")
        }
        // A second onDestroy throws in debug builds and is ignored otherwise.
        if (destroyed) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        // Set before the hooks, so a readiness task still registered becomes a no-op.
        destroyed = true
        // onBeforeDestroy runs before super.onDestroy and onAfterDestroy after it, both only when
        // setup completed.
        if (hostReady) {
            onBeforeDestroy()
        }
        super.onDestroy()
        if (hostReady) {
            onAfterDestroy()
        }
        currentFragment = null
    }

    override fun onPause() {
        if (debugLogging) {
            Logger.log(this.javaClass.simpleName + ".onPause()")
        }
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        if (debugLogging) {
            Logger.log(this.javaClass.simpleName + ".onRestart()")
        }
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) {
            Logger.log(this.javaClass.simpleName + ".onResume()")
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        if (debugLogging) {
            Logger.log(this.javaClass.simpleName + ".onStart()")
        }
    }

    override fun onStop() {
        started = false
        if (debugLogging) {
            Logger.log(this.javaClass.simpleName + ".onStop()")
        }
        super.onStop()
    }

    companion object {
        /** When true, log lifecycle and readiness state. */
        @JvmField
        var debugLogging = false

        init {
            // Runs once when the class loads, before any instance exists, enabling AppCompat
            // vector drawables from resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
