package appupdate

/**
 * What the store reports about an available update of the app.
 */
interface UpdateInfo {
    fun isUpdateTypeAllowed(updateType: Int): Boolean

    fun getInstallStatus(): Int

    fun getUpdateAvailability(): Int
}
