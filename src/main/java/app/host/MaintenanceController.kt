package app.host

/**
 * Housekeeping once the host has loaded: the files purge runs if its day has come (later checks
 * come with the options save timer, see LocaleChangeListener).
 */
class MaintenanceController {
    private var started = false

    fun start() {
        if (started) {
            return
        }
        started = true
        Host.filesPurgeController.onPurgeTime2()
    }
}
