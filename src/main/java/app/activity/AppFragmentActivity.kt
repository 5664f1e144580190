/*
 * Provides a base activity that delays building its content until a ReadinessCheck reports ready.
 * onCreate first drops any restored fragment that cannot be reused. It then runs the ready task at
 * once or queues it with whenReady. When the task runs, onHostReady either shows an error dialog
 * or calls initHost and places the createFragment result into containerId. The destroyed and
 * hostReady flags keep a late ready callback and the destroy hooks from running on an activity
 * that is gone or was never set up.
 */
package app.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import yo.app.R
import app.locale.LocaleManager
import debug.DebugFlags
import platform.ExecutionMode
import app.core.ReadinessCheck
import app.system.AppBootstrap
import app.analytics.Logger
import yo.lib.mp.model.StoreUtil

/**
 * Base activity.
 */
abstract class AppFragmentActivity(private val asyncResources: ReadinessCheck) : FragmentActivity() {
    /**
     * Holds the creation bundle until a fragment is attached, then is cleared so it is not applied
     * twice.
     */
    private var savedState: Bundle? = null
    /**
     * Becomes true only if the ready task ran before destruction; it gates onBeforeDestroy and
     * onAfterDestroy.
     */
    private var hostReady = false
    private var destroyed = false
    private var currentFragment: Fragment? = null
    /**
     * -1 means there is no fragment container, and every fragment step is skipped.
     */
    private var containerId = -1
    protected var tag: String? = null
    private var immersive = true


    constructor(asyncResources: ReadinessCheck, containerId: Int) : this(asyncResources) {
        this.containerId = containerId
    }

    fun isAsyncReady(): Boolean {
        return asyncResources.isReady()
    }

    init {
        Logger.verbose("YoFragmentActivity()")
        // Marks the app as launched as soon as any subclass is constructed; tag defaults to the
        // concrete class name.
        AppBootstrap.isLaunched = true
        tag = this::class.simpleName
    }

    companion object {
        private var debugLogging = false

        init {
            // Runs once, when the class is first loaded, before any instance inflates layouts.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    private fun finishTaskOrBack() {
        // Only on API 29 exactly, when this activity is the task root and the back stack is empty,
        // the task finishes through finishAfterTransition. Every other case uses the default back
        // handling.
        if (Build.VERSION.SDK_INT == 29 && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

    private fun onHostReady() {
        Logger.verbose(javaClass.simpleName + ".onHostReady(): " + destroyed)
        // The ready callback can arrive after onDestroy, so this returns early in that case.
        if (destroyed) return
        if (AppBootstrap.lastError != null) {
            showOutdatedVersionDialog()
            return
        }
        initHost(savedState)
        // On API 29 and above, light navigation bar styling applies only when the resource flag
        // R.bool.immersive is false.
        if (Build.VERSION.SDK_INT >= 29 && immersive && !resources.getBoolean(R.bool.immersive)) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        if (containerId != -1 && !isFinishing) {
            currentFragment = supportFragmentManager.findFragmentById(containerId)
            // A fragment kept by onCreate blocks a fresh attach, so a restored, restorable
            // fragment is reused rather than replaced.
            if (currentFragment == null) {
                attachFragment()
            }
        }
    }

    private fun showOutdatedVersionDialog() {
        val builder = AlertDialog.Builder(this)
        // The title shows AppBootstrap.lastError. Both the button and dismissal finish the
        // activity, so it cannot continue without its resources.
        val title = ":( " + AppBootstrap.lastError
        builder.setMessage(LocaleManager.getString("This version of the app is not compatible with your device.") + " " + LocaleManager.getString("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
        builder.setPositiveButton(LocaleManager.getString("Open Google Play")) { dialog, which ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse(StoreUtil.getProductPageUrl())
            startActivity(intent)
            finish()
        }
        Logger.recordException(RuntimeException("Resource NOT found dialog shown"))
        val dialog: Dialog = builder.create()
        dialog.setOnDismissListener { finish() }
        dialog.show()
    }

    private fun attachFragment() {
        val fragment = createFragment(savedState)
        // The default createFragment returns null; the activity then has no fragment, and
        // savedState is kept.
        if (fragment == null) {
            return
        }
        currentFragment = fragment
        // commitAllowingStateLoss lets a commit from the async ready callback go through even
        // after state has been saved.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).commitAllowingStateLoss()
        savedState = null
    }

    override fun finish() {
        Logger.verbose(javaClass.simpleName + ".finish()")
        super.finish()
    }

    override fun onBackPressed() {
        if (!isAsyncReady()) {
            // Before resources are ready there is no fragment to ask, so the back action runs
            // once and returns.
            finishActivity()
            return
        }
        val fragment: BaseFragment? = if (containerId != -1) supportFragmentManager.findFragmentById(containerId) as? BaseFragment else null
        if (fragment != null && fragment.consumesBackPress()) return

        finishActivity()
    }

    /**
     * Initialize user visible top level content.
     *
     * @param savedInstanceState - saved bundle
     */
    protected abstract fun initHost(savedInstanceState: Bundle?)

    protected open fun createFragment(savedState: Bundle?): Fragment? {
        return null
    }

    protected open fun onBeforeDestroy() {}
    protected open fun onAfterDestroy() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        Logger.info(javaClass.simpleName + ".onCreate()")
        val isAsyncReady = asyncResources.isReady()
        val existingFragment: Fragment? = if (containerId != -1) supportFragmentManager.findFragmentById(containerId) else null
        // Fragments that are not BaseFragment count as restorable.
        val isRestorable = if (existingFragment is BaseFragment && !existingFragment.isRestorable()) false else true
        if (existingFragment != null && (!isAsyncReady || !isRestorable)) {
            Logger.verbose(javaClass.simpleName + ".onCreate(): removing current fragment")
            // commitNow removes the fragment synchronously, so the findFragmentById in onHostReady
            // sees it gone and attaches a fresh one. Example: if resources are not ready on
            // recreation, the old fragment is removed here and rebuilt once whenReady fires.
            supportFragmentManager.beginTransaction().remove(existingFragment).commitNow()
        }
        if (isAsyncReady && existingFragment != null) {
            currentFragment = existingFragment
        }
        val onHostReadyTask = object : ExecutionMode {
            override fun run() {
                if (destroyed) return
                hostReady = true

                onHostReady()
            }
        }
        if (isAsyncReady) {
            onHostReadyTask.run()
        } else {
            asyncResources.whenReady(onHostReadyTask)
        }
    }

    override fun onDestroy() {
        if (debugLogging) {
            Logger.verbose(javaClass.simpleName + ".onDestroy()")
        }
        // A second call throws when DebugFlags.debug is set and is otherwise ignored.
        if (destroyed) {
            if (DebugFlags.debug) {
                throw RuntimeException("Already destroyed")
            }

            return
        }

        destroyed = true
        // onBeforeDestroy runs before super.onDestroy and onAfterDestroy runs after it; both are
        // skipped if the host never became ready.
        if (hostReady) onBeforeDestroy()
        super.onDestroy()
        if (hostReady) onAfterDestroy()
        currentFragment = null
    }

    override fun onPause() {
        if (debugLogging) Logger.verbose(javaClass.simpleName + ".onPause()")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (debugLogging) Logger.verbose(javaClass.simpleName + ".onResume()")
    }

    override fun onStart() {
        super.onStart()
        if (debugLogging) Logger.verbose(javaClass.simpleName + ".onStart()")
    }

    override fun onStop() {
        if (debugLogging) Logger.verbose(javaClass.simpleName + ".onStop()")
        super.onStop()
    }

    protected fun finishActivity() {
        finishTaskOrBack()
    }
}
