/*
 * Holds the process-wide main-thread context: a Handler on the application's main looper, a thread
 * controller wrapping that Handler, and the application Context. initialize() must run before any
 * getter. It creates the single instance, loads the native library, registers the controller,
 * publishes the app id and application to AppContext, and then runs AppBootstrap. Every later
 * accessor either returns that instance or throws while it is unset.
 */
package app.system

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler

import androidx.preference.PreferenceManager

import platform.AppContext
import app.analytics.Logger
import app.platform.PlatformFlags
import app.net.NetworkMonitor

import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadController
import rs.core.thread.ThreadControllerRegistry
import rs.lib.android.RsAndroidNative

/**
 * The private constructor means instances come only from the companion's initialize().
 */
class SystemContext private constructor(appId: String, application: Application) {
    @get:JvmName("mainThreadValue")
    val mainThread: MainLooperThreadController
    @get:JvmName("mainHandlerValue")
    val mainHandler: Handler
    @get:JvmName("appContextValue")
    val appContext: Context

    // The same in call form, as many callers read them.

    fun getMainThread(): MainLooperThreadController = mainThread

    fun getMainHandler(): Handler = mainHandler

    fun getAppContext(): Context = appContext

    fun getContext(): Context = appContext

    /**
     * Throws IllegalThreadStateException whenever the controller's isRunning is false, and does
     * nothing otherwise.
     */
    fun checkMainThread() {
        if (!mainThread.isRunning) {
            throw IllegalThreadStateException()
        }
    }

    /**
     * Looked up again through PreferenceManager on each read rather than stored in a field.
     */
    val defaultPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(appContext)

    val isPlatformFlagEnabled: Boolean
        get() = PlatformFlags.isEnabled()

    val isMainThread: Boolean
        get() = mainThread.isRunning

    /** Whether the device can reach the network now (requests are pointless otherwise). */
    fun isDeviceReady(): Boolean = NetworkMonitor.isConnected()

    /** The executor that takes work off other threads: the main thread. */
    fun getExecutor(): ThreadController = mainThread

    init {
        // The Handler must exist first, because the controller is built around it.
        this.mainHandler = Handler(application.mainLooper)
        val mainLooperThreadController = MainLooperThreadController(mainHandler)
        this.mainThread = mainLooperThreadController
        this.appContext = application
        // A failed native load only sets the shared nativeMissing flag, and construction
        // continues; nothing here sets the flag back to false.
        if (!RsAndroidNative.loadNativeLibrary(application)) {
            nativeMissing = true
        }
        val currentThread = Thread.currentThread()
        // The controller is registered against the thread that runs initialize, not against the
        // looper's thread.
        ThreadControllerRegistry.register(mainLooperThreadController, currentThread)
        ThreadControllerRegistry.mainThreadController = mainLooperThreadController
        AppContext.appId = appId
        AppContext.application = application
    }

    companion object {
        @JvmField
        var nativeMissing: Boolean = false

        @JvmField
        var info: String? = null

        /**
         * Set once by initialize and never cleared, so every accessor returns the same object for
         * the rest of the process.
         */
        private var instance: SystemContext? = null

        @JvmStatic
        fun get(): SystemContext = getInstance()

        @JvmStatic
        fun instance(): SystemContext = getInstance()

        /**
         * The companion itself, as callers reach it: SystemContext.initializer.getInstance().
         */
        val initializer: Companion
            /**
             * Returns the companion itself, so "initializer.getInstance()" and a direct
             * getInstance() are the same call.
             */
            @JvmName("initializerValue") get() = this

        @JvmStatic
        fun getInitializer(): SystemContext = getInstance()

        @JvmStatic
        fun getInstanceOrNull(): SystemContext? = instance

        val instanceOrNull: SystemContext?
            @JvmName("instanceOrNullValue") get() = instance

        /** True while no system context stands (before initialize). */
        val isDisposed: Boolean
            get() = instance == null

        /**
         * Fails with a RuntimeException on any access before initialize().
         */
        @JvmStatic
        fun getInstance(): SystemContext {
            if (instance == null) {
                throw RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()")
            }
            return checkNotNull(instance)
        }

        fun initialize(appId: String, application: Application) {
            // A repeated call only logs a warning and keeps the first instance, so its appId and
            // application are ignored.
            if (instance != null) {
                Logger.warn("RsSystemContext() called for the second time")
                return
            }
            // The instance is stored before AppBootstrap runs, so bootstrap code can already reach
            // it through getInstance().
            instance = SystemContext(appId, application)
            AppBootstrap.initialize(application)
        }
    }
}
