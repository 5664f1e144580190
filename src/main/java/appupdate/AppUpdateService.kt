package appupdate

import android.app.Activity
import rs.core.event.FunctionSignal

/**
 * In-app update through a store: the update info request, the update flow and its install states,
 * dispatched on the status signal as the store's status codes.
 */
abstract class AppUpdateService {
    private val statusSignal = FunctionSignal()

    fun statusSignal(): FunctionSignal = statusSignal

    abstract fun createInfoRequest(): AppUpdateInfoRequest

    abstract fun startUpdateFlow(appUpdateInfo: UpdateInfo, updateType: Int, activity: Activity, requestCode: Int)

    abstract fun completeUpdate(status: Int)

    abstract fun finishUpdate()

    abstract fun stopListening()
}
