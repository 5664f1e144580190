package app.system

import android.app.Application
import device.DeviceInfo
import rs.core.event.FunctionSignal

/**
 * What the process learns about itself at start: whether it runs on a TV, whether it was launched.
 */
object AppBootstrap {

    @JvmField
    var isTv = false

    /**
     * Emits the new value when the TV state changes.
     */
    @JvmField
    val tvStatus = FunctionSignal()

    @JvmField
    var isLaunched = false

    @JvmField
    var isTesting = false

    @JvmField
    var lastError: Throwable? = null

    val isTelevision: Boolean
        get() = isTv

    val isTvDevice: Boolean
        get() = isTv

    @JvmStatic
    fun initialize(application: Application) {
        setTv(DeviceInfo.isTv())
    }

    @JvmStatic
    fun setTv(value: Boolean) {
        if (isTv == value) return
        isTv = value
        tvStatus.emit(value)
    }

    @JvmStatic
    fun isTestEnvironment(): Boolean = isTesting
}
