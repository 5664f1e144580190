package app.system

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import rs.core.event.FunctionSignal

/**
 * Process facts read once at bootstrap, when SystemContext is initialized: whether the app runs
 * on a TV. tvStatus is emitted with the new value when the TV state changes. isTesting stays false
 * unless a test sets it.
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

    private var application: Application? = null

    @JvmStatic
    fun initialize(application: Application) {
        this.application = application
        update(false)
    }

    /**
     * Reads the TV state again from the current ui mode (the main screen does so when its view is
     * made); with [notify] tvStatus is emitted even when the state did not change.
     */
    @JvmStatic
    fun update(notify: Boolean) {
        val app = application ?: return
        val uiModeManager = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        val tv = uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        if (notify && isTv == tv) {
            tvStatus.emit(tv)
        }
        setTv(tv)
    }
}
