/*
 * Wraps a Play Core AppUpdateInfo behind the UpdateInfo interface and passes each query straight
 * through. getNativeInfo returns the wrapped object so PlayAppUpdater can launch the update flow.
 */
package app.update

import com.google.android.play.core.appupdate.AppUpdateInfo
import appupdate.UpdateInfo

class PlayUpdateInfo(private val nativeInfo: AppUpdateInfo) : UpdateInfo {
    override fun isUpdateTypeAllowed(updateType: Int): Boolean {
        return nativeInfo.isUpdateTypeAllowed(updateType)
    }

    override fun getInstallStatus(): Int {
        return nativeInfo.installStatus()
    }

    override fun getUpdateAvailability(): Int {
        return nativeInfo.updateAvailability()
    }

    fun getNativeInfo(): AppUpdateInfo {
        return nativeInfo
    }
}
