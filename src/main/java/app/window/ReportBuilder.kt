package app.window

/**
 * Platform details a window adds to its reports.
 */
abstract class ReportBuilder(val win: AppWindow) {
    abstract fun getLogSection(): String

    abstract fun getExtraInfo(): String
}
