package runtime

import app.device.info.DeviceUtils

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
}
