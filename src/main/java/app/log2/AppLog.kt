/*
 * Sends app log lines to two sinks under one fixed tag. logMp, and through it log and logDebug,
 * print via rs.core.print, while logInfo and info go to the analytics Logger.info. warn and
 * logError call other analytics Logger methods directly. Every method except logError first
 * prefixes the caller's tag as "[tag]: ", and returns at once while the shared enabled flag is
 * false.
 */
package app.log2

object AppLog {
    @JvmField
    var enabled = true

    @JvmStatic
    fun logMp(tag: String?, message: String, vararg args: Any?) {
        // Formatting runs only when args are given, so a message with a literal % and no args
        // passes through unchanged. For example, logMp("Net", "took %d ms", 12) prints "[Net]:
        // took 12 ms", and a null tag shows as "[null]: ".
        if (!enabled) return

        val text = if (args.isNotEmpty()) {
            String.format(java.util.Locale.US, message, *args)
        } else {
            message
        }

        val textWithTag = "[$tag]: $text"
        rs.core.print("AuthorLandscape.ValdeRo", textWithTag)
    }

    @JvmStatic
    fun logInfo(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return

        val text = if (args.isNotEmpty()) {
            String.format(java.util.Locale.US, message, *args)
        } else {
            message
        }

        val textWithTag = "[$tag]: $text"
        app.analytics.Logger.info("AuthorLandscape.ValdeRo", textWithTag)
    }

    /** A plain line under the caller's tag (the landscape organizer's log). */
    @JvmStatic
    fun info(tag: String?, message: String) = logInfo(tag, message)

    /** A line about something unexpected that the caller skips. */
    @JvmStatic
    fun warn(tag: String?, message: String) {
        if (!enabled) return
        app.analytics.Logger.warning("[$tag]: $message")
    }

    @JvmStatic
    fun logError(e: Throwable) {
        app.analytics.Logger.recordException(e)
    }

    /** A line under the caller's tag, formatted with args. */
    @JvmStatic
    fun log(tag: String?, message: String, vararg args: Any?) = logMp(tag, message, *args)

    /** A debug line under the caller's tag. */
    @JvmStatic
    fun d(tag: String?, message: String) = logDebug(tag, message)

    @JvmStatic
    fun logDebug(tag: String?, message: String, vararg args: Any?) {
        if (!enabled) return

        val text = if (args.isNotEmpty()) {
            String.format(java.util.Locale.US, message, *args)
        } else {
            message
        }

        val textWithTag = "[$tag]: $text"
        // The text already carries the caller's tag and is passed with no args, so it is not
        // formatted again. It gains a second prefix, for example "[AuthorLandscape.ValdeRo]:
        // [Net]: ready".
        logMp("AuthorLandscape.ValdeRo", textWithTag)
    }
}
