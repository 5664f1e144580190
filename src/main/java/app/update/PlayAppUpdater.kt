/*
 * Connects the Play Core in-app update manager to the AppUpdateService contract. UpdateInfoTask
 * reads update info through this class's manager. startUpdateFlow registers the install listener,
 * which forwards each status change to statusSignal(). A failed launch, stopListening or
 * finishUpdate unregisters the listener.
 */
package app.update

import android.app.Activity
import android.content.IntentSender
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import appupdate.AppUpdateInfoRequest
import appupdate.AppUpdateService
import appupdate.UpdateInfo
import app.analytics.Logger
import rs.core.print
import app.system.SystemContext

class PlayAppUpdater : AppUpdateService() {
    private val manager = AppUpdateManagerFactory.create(SystemContext.getInstance().appContext)
    /**
     * The same listener instance is kept in a field so that unregisterListener can later remove
     * exactly this registration.
     */
    private val installListener =
        InstallStateUpdatedListener { state -> onInstallStateChanged(state) }

    fun getManager(): AppUpdateManager = manager

    private fun onInstallStateChanged(state: InstallState) {
        val s = state.installStatus()
        print("GoogleAppUpdate.onStateUpdate(), state.status=$s")
        // Subscribers receive the raw Play Core install-status code, unchanged.
        statusSignal().dispatch(s)
    }

    override fun completeUpdate(status: Int) {
        manager.completeUpdate()
    }

    override fun stopListening() {
        manager.unregisterListener(installListener)
    }

    override fun createInfoRequest(): AppUpdateInfoRequest {
        return UpdateInfoTask(this)
    }

    override fun startUpdateFlow(
        appUpdateInfo: UpdateInfo,
        updateType: Int,
        activity: Activity,
        requestCode: Int
    ) {
        // The listener is registered before the launch so that no state change from this flow is
        // missed. The cast below needs a PlayUpdateInfo; any other UpdateInfo throws a
        // ClassCastException, which is not caught here.
        manager.registerListener(installListener)
        try {
            manager.startUpdateFlowForResult(
                (appUpdateInfo as PlayUpdateInfo).getNativeInfo(),
                updateType,
                activity,
                requestCode
            )
        } catch (e: IntentSender.SendIntentException) {
            print("Exception...\n$e")
            Logger.logException(e)
            // The flow never started, so the listener is removed.
            manager.unregisterListener(installListener)
        }
    }

    override fun finishUpdate() {
        // Subscribers receive the fixed status code 20 before the listener is dropped.
        statusSignal().dispatch(20)
        manager.unregisterListener(installListener)
    }


}
