package app.analytics

import rs.core.d

/**
 * The crash reporting calls of [Logger] under the name some callers use.
 */
object ErrorReporter {

    @JvmField
    val instance: ErrorReporter = this

    @JvmStatic
    fun setCrashReporter(crashlytics: CrashlyticsService) = Logger.initialize(crashlytics)

    @JvmStatic
    fun report(e: Throwable) = Logger.recordException(e)

    @JvmStatic
    fun recordException(e: Throwable) = Logger.recordException(e)

    @JvmStatic
    fun logException(e: Throwable) = Logger.recordException(e)

    @JvmStatic
    fun warning(message: String) = Logger.logMessage(message)

    @JvmStatic
    fun debug(message: String) = d("ErrorReporter", message)

    /** A named value kept with the crash reports (as setParam). */
    @JvmStatic
    fun debug(key: String, value: Any?) = setParam(key, value)

    @JvmStatic
    fun setParam(key: String, value: Any?) = Logger.setStringKey(key, value.toString())

    @JvmStatic
    fun putParam(key: String, value: Any?) = setParam(key, value)
}
