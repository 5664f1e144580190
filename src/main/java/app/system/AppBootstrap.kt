package app.system

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import rs.core.event.FunctionSignal

/**
 * Process facts read once at bootstrap, when SystemContext is initialized: whether the app runs
 * on a TV and whether it runs in a test environment. tvStatus is emitted with the new value when
 * the TV state changes.
 */
object AppBootstrap {
    @JvmField
    var isLaunched = false

    @JvmField
    var isTv = false

    /** Set for a build that keeps the old behaviour; none does by default. */
    @JvmField
    var isLegacy = false

    /** Set when the companion app that unlocks the unlimited edition is installed. */
    @JvmField
    var isLunarInstalled = false

    @JvmField
    var isTesting = false

    @JvmField
    var lastError: String? = null

    @JvmField
    val tvStatus = FunctionSignal()

    val isTvDevice: Boolean
        get() = isTv

    val isTelevision: Boolean
        get() = isTv

    @JvmStatic
    fun isTestEnvironment(): Boolean {
        return isTesting
    }

    @JvmStatic
    fun setTv(value: Boolean) {
        if (isTv == value) {
            return
        }
        isTv = value
        tvStatus.emit(value)
    }

    @JvmStatic
    fun initialize(application: Application) {
        isTesting = "robolectric" == Build.FINGERPRINT
        val uiModeManager = application.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        setTv(uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
    }
}
