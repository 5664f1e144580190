/*
 * Asynchronous request that asks PlayAppUpdater's manager for update info. It finishes either with
 * a wrapped PlayUpdateInfo or with an error.
 */
package app.update

import app.locale.LocaleManager
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import appupdate.AppUpdateInfoRequest
import rs.core.RsError

class UpdateInfoTask(private val appUpdater: PlayAppUpdater) : AppUpdateInfoRequest() {
    override fun doStart() {
        val out: Task<AppUpdateInfo> = appUpdater.getManager().appUpdateInfo

        val listener = { update: AppUpdateInfo -> onInfoReceived(update) }
        out.addOnSuccessListener(listener)
        out.addOnFailureListener{e-> onInfoFailed(e)}

    }

    private fun onInfoReceived(nativeInfo: AppUpdateInfo) {
        // The info is stored before done() signals completion.
        setInfo(PlayUpdateInfo(nativeInfo))
        done()
    }

    private fun onInfoFailed(exception: Exception) {
        // Every failure maps to the same RsError with a localized message.
        errorFinish(RsError("error", LocaleManager.getString("Error")))
    }
}
