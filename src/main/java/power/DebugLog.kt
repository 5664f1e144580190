package power

import app.analytics.Logger

/**
 * The alarm screens' debug log: a formatted line under the tag "Alarm", written when the logger
 * is enabled and verbose.
 */
object DebugLog {
    @JvmStatic
    fun log(format: String, vararg args: Any?) = Logger.debug("Alarm", format, *args)
}
