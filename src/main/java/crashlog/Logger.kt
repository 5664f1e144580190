package crashlog

/**
 * Values written into the next crash report, beside the log.
 */
object Logger {
    fun putInt(key: String, value: Int) {
        app.analytics.Logger.setParam(key, value)
    }
}
