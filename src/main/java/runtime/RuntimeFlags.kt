package runtime

import android.content.pm.PackageManager
import app.device.info.DeviceUtils
import app.system.AppBootstrap
import platform.AppContext

/**
 * The run's switches that the host sets at start from the build: debug, logging, tracing, test
 * mode and the debug level.
 */
object RuntimeFlags {
    @JvmField
    var isDebug = false

    @JvmField
    var isLogEnabled = false

    @JvmField
    var isTraceEnabled = false

    @JvmField
    var isTestMode = false

    @JvmField
    var debugLevel = 0

    val isEmulator: Boolean
        get() = DeviceUtils.isEmulator()

    /** A build for the team (not published): no user-facing warnings about other editions. */
    @JvmField
    var isInternalBuild = false

    /** The demo mode (shows the time bar open for presentation). */
    @JvmField
    var isDemoMode = false

    val isTv: Boolean
        get() = AppBootstrap.isTv

    /** Android Automotive (a car's head unit). */
    val isAutomotive: Boolean
        get() = AppContext.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)

    @JvmStatic
    fun applyDebugMode(value: Boolean) {
        isDebug = value
    }
}
