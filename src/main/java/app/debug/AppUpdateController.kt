/*
 * Runs an in-app update session through an AppUpdateService from Host.factory. startUpdateSession,
 * or its alias checkUpdate, stores a callback and requests update info. If the availability and
 * the update type pass, startUpdateFlow records the type and info, attaches installListener to the
 * status signal and starts the flow. Status events may report an error, offer a restart dialog or
 * detach the listener. onUpdateComplete takes a result code, settles the callback and may restart
 * the flow. updateType, currentUpdate and updateCallback are shared by these paths and are reset
 * to -1 and null when a session ends.
 */
package app.debug

import app.analytics.Analytics2
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import app.host.Host
import app.locale.LocaleManager
import pelbevik.IconResources
import rs.core.RsError
import rs.core.print
import rs.core.severe
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.model.StoreConfig
import app.model.StoreType
import appupdate.AppUpdateService
import appupdate.UpdateInfo
import yo.lib.mp.model.YoModelHelper

class AppUpdateController(fragment: MainFragment) {
    /**
     * Info for the flow in progress, kept so that a cancelled flow of type 1 can be started again;
     * onUpdateComplete requires it to be non-null.
     */
    private var currentUpdate: UpdateInfo? = null
    /**
     * Set only by dispose and read only by showRestartDialog, so a restart offer arriving after
     * dispose is dropped.
     */
    private var disposed: Boolean = false
    private val fragment: MainFragment = fragment
    /**
     * Attached in startUpdateFlow and detached by itself on status 20, so a later startUpdateFlow
     * attaches it again.
     */
    private val installListener: ObjectEventListener<Any>
    /**
     * The caller's result for the current session: null on success, an RsError otherwise; the
     * paths that end a session invoke it and then clear it.
     */
    private var updateCallback: ((RsError?) -> Unit)? = null
    private val updateManager: AppUpdateService
    /**
     * -1 means no flow is recorded; otherwise it is the type passed to completeUpdate from the
     * restart dialog.
     */
    private var updateType: Int = -1

    init {
        print("AppUpdateController()")
        Host.shared
        updateManager = Host.factory.createAppUpdateService()
        installListener = object : ObjectEventListener<Any> {
            override fun onEvent(event: Any) {
                // The signal payload is cast to Number, so any other payload type throws
                // ClassCastException here.
                onInstallStatus((event as Number).toInt())
            }

            private fun onInstallStatus(status: Int) {
                when (status) {
                    5 -> {
                        // A session callback may be pending; if updateCallback is null nothing
                        // is reported.
                        val tmp = updateCallback
                        tmp?.invoke(rs.core.RsError("error", LocaleManager.getString("Error")))
                        updateCallback = null
                        // After this reset, a following onUpdateComplete fails its checkNotNull on
                        // currentUpdate.
                        updateType = -1
                        currentUpdate = null
                    }

                    // 11: the update has been downloaded, offer a restart
                    11 -> {
                        showRestartDialog()
                    }

                    20 -> updateManager.statusSignal().removeListener(this)
                }
            }
        }
    }

    companion object {
        fun showUpdateAvailableDialog(fragment: MainFragment) {
            if (fragment.activity == null) {
                return
            }
            val title = LocaleManager.getString("Download new version!")
            val message = LocaleManager.getString("You need to update YoWindow")
            val builder: AlertDialog.Builder = android.app.AlertDialog.Builder(fragment.activity)
            builder.setMessage(message)
                .setCancelable(true)
                .setIcon(yo.app.R.mipmap.ic_launcher)
                .setTitle(title)
                .setPositiveButton(LocaleManager.getString("Update"), null)
            // This later call overrides the earlier setCancelable(true), so the dialog cannot be
            // cancelled.
            builder.setCancelable(false)

            val dialog: android.app.AlertDialog = builder.create()
            // getButton returns the button only after show(); setting its own click listener
            // replaces the default handler that dismisses the dialog, so the dialog stays open
            // after the store page is opened.
            dialog.show()
            (dialog.getButton(DialogInterface.BUTTON_POSITIVE) as View).setOnClickListener(View.OnClickListener { v: View ->
                openStoreRate(fragment, v)
            })
        }

        /** The store page, where the user can update the app. */
        fun openStorePage(fragment: MainFragment) {
            YoModelHelper.openStoreRatePage(fragment.requireActivity())
        }

        private fun openStoreRate(fragment: MainFragment, v: View) {
            val activity = fragment.requireActivity()
            YoModelHelper.openStoreRatePage(activity)
        }
    }

    private fun showRestartDialog() {
        // Once disposed, no dialog is built.
        if (disposed) {
            return
        }
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setMessage(LocaleManager.getString("YoWindow update has just been downloaded."))
        builder.setIcon(IconResources.appIcon)
        val restart = LocaleManager.getString("Restart").uppercase()
        // Completes with the type recorded by startUpdateFlow, or -1 if none is recorded.
        builder.setPositiveButton(restart) { dialog, whichButton -> updateManager.completeUpdate(updateType) }
        val dialog = builder.create()
        // Whichever way the dialog closes, the fragment is notified.
        dialog.setOnDismissListener { fragment.onAfterNativePopupClosed2() }
        dialog.show()
    }

    private fun startUpdateFlow(info: UpdateInfo, updateType: Int) {
        print("AppUpdateController.startUpdateFlow(), updateType=" + updateType)
        Analytics2.logEvent("app_update_start_flow", null)
        // Recorded before the activity check, so the no-activity path also leaves updateType and
        // currentUpdate set.
        this.updateType = updateType
        currentUpdate = info
        val activity = fragment.activity
        if (activity == null) {
            // The callback gets a "tryAgain" error but is not cleared here.
            updateCallback?.invoke(rs.core.RsError("tryAgain", "Try again"))
            return
        }
        // Attached before the flow starts, so status events from this flow reach the listener.
        updateManager.statusSignal().addListener(installListener)
        print("Before startUpdateFlowForResult()")
        updateManager.startUpdateFlow(info, updateType, activity, 18)
    }

    fun dispose() {
        disposed = true
        print("AppUpdateController.dispose()")
        // disposed is set first, so a restart offer arriving from here on is ignored.
        updateManager.stopListening()
    }

    /**
     * Checks the update info once; the two checks are independent, so installStatus 11 shows the
     * restart dialog and, if availability is also 3, the flow starts with type 1 as well.
     */
    fun listenForInstallFinish() {
        val updateInfoRequest = updateManager.createInfoRequest()
        // The task is started below; its callback offers a restart or resumes the flow.
        updateInfoRequest.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                if (!updateInfoRequest.isSuccess()) return
                if (StoreConfig.store == StoreType.HUAWEI) {
                    return
                }
                // Throws IllegalStateException if the request succeeded without info.
                val info = checkNotNull(updateInfoRequest.getInfo())
                if (info.getInstallStatus() == 11) {
                    showRestartDialog()
                }
                if (info.getUpdateAvailability() == 3) {
                    // No callback is set here, so the outcome goes to whatever updateCallback is
                    // still pending, if any.
                    startUpdateFlow(info, 1)
                }
            }
        }
        updateInfoRequest.start()
    }

    fun onUpdateComplete(resultCode: Int) {
        print("AppUpdateController.onUpdateComplete()")
        val activity = fragment.activity
        updateManager.finishUpdate()
        val updateType = this.updateType
        // Throws IllegalStateException when no flow is recorded, for example after status 5 has
        // cleared it.
        val currentUpdate = checkNotNull(this.currentUpdate)
        this.updateType = -1
        this.currentUpdate = null
        // Example: resultCode RESULT_OK (-1) gives callback(null), a success toast and a return;
        // RESULT_CANCELED (0) with type 1 gives an error to the callback, restarts the flow and
        // still shows the error toast.
        val tmp = updateCallback
        // The callback gets null on RESULT_OK and an error for any other result.
        tmp?.invoke(if (resultCode == Activity.RESULT_OK) null else rs.core.RsError("error", LocaleManager.getString("Error")))
        updateCallback = null
        when (resultCode) {
            Activity.RESULT_OK -> {
                print("ok")
                Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show()
                Analytics2.logEvent("app_update_success", null)
                return
            }

            Activity.RESULT_CANCELED -> {
                print("Activity.RESULT_CANCELED")
                Analytics2.logEvent("app_update_cancelled", null)
                if (updateType == 1) {
                    // The callback was already cleared above, so the restarted flow's outcome does
                    // not reach the original caller.
                    startUpdateFlow(currentUpdate, updateType)
                }
            }

            1 -> {
                print("ActivityResult.RESULT_IN_APP_UPDATE_FAILED")
                Analytics2.logEvent("app_update_failed", null)
            }

            else -> {
                print("Unexpected resultCode=$resultCode")
            }
        }
        // Reached for every result code except RESULT_OK.
        Toast.makeText(activity, "App update error, resultCode=$resultCode", Toast.LENGTH_LONG).show()
    }

    /** startUpdateSession under the name MainFragment calls. */
    fun checkUpdate(updateType: Int, callback: (RsError?) -> Unit) = startUpdateSession(updateType, callback)

    /**
     * Sets the callback before the request starts, so a finished request can report through it.
     */
    fun startUpdateSession(updateType: Int, callback: (RsError?) -> Unit) {
        print("AppUpdateController.startUpdateSession(), updateType=$updateType")
        updateCallback = callback
        val updateInfoRequest = updateManager.createInfoRequest()
        updateInfoRequest.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed request ends the session with its error, so the caller's fallback runs.
                if (!updateInfoRequest.isSuccess()) {
                    updateCallback?.invoke(updateInfoRequest.error)
                    updateCallback = null
                    return
                }
                val t = checkNotNull(updateInfoRequest.getInfo())
                val info = t
                // Any availability other than 2 ends the session with a generic error.
                if (info.getUpdateAvailability() != 2) {
                    print("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=${info.getUpdateAvailability()}")
                    // Throws if the callback was cleared while the request ran.
                    val tmp = checkNotNull(updateCallback)
                    tmp.invoke(rs.core.RsError("error", LocaleManager.getString("Error")))
                    updateCallback = null
                    return
                }
                if (!info.isUpdateTypeAllowed(updateType)) {
                    severe("Update type is not allowed, updateType=$updateType")
                    val tmp = checkNotNull(updateCallback)
                    tmp.invoke(rs.core.RsError("error", LocaleManager.getString("Error")))
                    updateCallback = null
                    return
                }
                // On the Huawei store nothing further happens and the callback stays pending.
                if (StoreConfig.store != StoreType.HUAWEI) {
                    startUpdateFlow(info, updateType)
                }
            }
        }
        updateInfoRequest.start()
    }
}
