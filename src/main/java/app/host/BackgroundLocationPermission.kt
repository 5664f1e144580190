/*
 * Runs a dialog-driven flow that asks for location access, including background access, and
 * reports one outcome code through finishedEvent. requestBackgroundLocation is the entry point. On
 * Android 11 and later it opens either a first-request dialog for foreground permissions or a
 * settings dialog for the background option. Below Android 11 it opens a rationale dialog and then
 * requests the foreground permissions. Every branch ends in finish, which stores result before
 * emitting finishedEvent, so listeners should read result when the event fires; appName and
 * setRemindLater must be set before the flow starts because each dialog reads them when it is
 * built.
 */
package app.host

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.device.info.DeviceUtils
import app.device.info.LocationPermissions
import app.locale.LocaleManager
import checks.PermissionChecks
import permission.PermissionHelper
import platform.AppContext
import rs.core.event.ActionSignal
import xb.DialogBase
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The same requestCode is passed to every requestPermissions call this flow makes, whichever
 * dialog issues it.
 */
class BackgroundLocationPermission(private val permissionUiController: PermissionHelper, private val requestCode: Int) {
    @JvmField
    var finishedEvent: ActionSignal = ActionSignal()
    private var done = false
    /**
     * Set only after a foreground request that was not fully denied; when true, the settings
     * dialog drops the appName prefix from its message.
     */
    private var denied = false
    private var showRemindCheckbox = false
    var appName: String? = null
    /**
     * Outcome code written by finish: 1 after a grant, 2 after Skip or a full denial, 3 after
     * cancelling or opening app settings; it stays 0 until the flow ends.
     */
    var result = 0
        private set
    @JvmField
    var rememberChoice = true

    /**
     * Read fresh on every access, so each dialog and callback uses whichever activity the helper
     * reports at that moment.
     */
    private val activity: Activity
        get() = permissionUiController.currentActivity()

    private fun showFirstRequestDialog(activity: Activity) {
        val title = LocaleManager.getString("Location permission required")
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(LocaleManager.getString("Allow YoWindow to access your location"))
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setCancelable(true)
        builder.setNegativeButton(LocaleManager.getString("Skip")) { dialogInterface: DialogInterface?, i: Int -> finish(2) }
        builder.setPositiveButton(LocaleManager.getString("Next")) { dialogInterface: DialogInterface?, i: Int ->
            val permissionsToRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf<String>(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            } else {
                arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            permissionUiController.requestPermissions(requestCode, permissionsToRequest,
                object : DialogBase() {
                    override fun onResult(grantResults: IntArray) {
                        // Geolocation is switched on whenever no fixed home is set, before the
                        // results are checked, so this also happens after a denial or an empty
                        // result.
                        val landscapeManager = Host.shared.getModel().getLocationManager()
                        if (!landscapeManager.hasFixedHome()) {
                            landscapeManager.setGeoLocationOn(true)
                        }
                        if ((grantResults.size == 0)) {
                            finish(3)
                            return
                        }
                        // A full denial means every entry is denied. For example, [DENIED,
                        // GRANTED] on Android 12 is not a full denial, so the flow sets denied and
                        // goes on to the settings dialog.
                        val isDenied = (grantResults.size == 1
                                && grantResults[0] == PackageManager.PERMISSION_DENIED) || (grantResults.size == 2
                                && grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_DENIED)
                        if (isDenied) {
                            // Two results mean Android 12 or later, where a double denial still
                            // routes the user toward settings; that dialog finishes the flow.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && grantResults.size == 2) {
                                showSettingsDialog(activity)
                                return
                            }
                            finish(2)
                            return
                        }
                        denied = true
                        showSettingsDialog(activity)
                    }
                })
        }
        // Dismissing the dialog with back or a tap outside ends the flow with result 3.
        builder.setOnCancelListener { finish(3) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun startAppSettings(activity: Activity) {
        activity.startActivity(DeviceUtils.createAppSettingsIntent(activity))
        finish(3)
    }

    private fun showSettingsDialog(activity: Activity) {
        val title = LocaleManager.getString("Location permission required")
        val enableText = LocaleManager.getString("Enable location access in YoWindow system settings.")
        val view = View.inflate(activity, R.layout.alert_background_location, null)
        val builder = AlertDialog.Builder(activity)
        var message = if (denied) "" else "$appName "
        message += enableText
        var boldStart = 0
        var boldEnd = 0
        // Append the system label of the "allow all the time" option and show it in bold
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val backgroundPermissionOptionLabel = AppContext.context.getPackageManager().backgroundPermissionOptionLabel
            // The +1 skips the space added below. For example, if the message is 40 characters and
            // the label is 18, the bold span runs from 41 to 59.
            boldStart = message.length + 1
            boldEnd = boldStart + backgroundPermissionOptionLabel.length
            message += " " + backgroundPermissionOptionLabel
        }
        val ss1 = SpannableString(message)
        // The span is applied only on Android 11 and later, where boldStart and boldEnd were
        // computed; below that both stay 0 and no text is bold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ss1.setSpan(StyleSpan(Typeface.BOLD), boldStart, boldEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        builder.setMessage(ss1)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setCancelable(true)
        builder.setView(view)
        (view.findViewById<View>(R.id.background_info) as TextView).text = buildBackgroundMessage()
        val checkBox = view.findViewById<View>(R.id.alert_checkbox) as CheckBox
        checkBox.visibility = if (showRemindCheckbox) View.VISIBLE else View.GONE
        if (showRemindCheckbox) {
            checkBox.isChecked = true
            // The checkbox starts checked, matching the default rememberChoice of true, and every
            // toggle copies its state back into rememberChoice.
            checkBox.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean -> rememberChoice = checkBox.isChecked }
            checkBox.text = LocaleManager.getString("Remind Me Later")
        }
        builder.setNegativeButton(LocaleManager.getString("Skip")) { dialogInterface: DialogInterface?, i: Int -> finish(2) }
        builder.setPositiveButton(LocaleManager.formatString("Open {0}", LocaleManager.getSettingsText())) { dialogInterface: DialogInterface?, i: Int ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                startAppSettings(activity)
                return@setPositiveButton
            }
            permissionUiController.requestPermissions(requestCode, arrayOf<String>(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                object : DialogBase() {
                    override fun onResult(grantResults: IntArray) {
                        if (grantResults.size == 0) {
                            finish(3)
                            return
                        }
                        // PERMISSION_GRANTED is 0, so a granted first entry ends the flow with 1.
                        if (grantResults[0] == 0) {
                            finish(1)
                            return
                        }
                        // When the background request is refused, the user is sent to app
                        // settings, which ends the flow with 3.
                        startAppSettings(activity)
                    }
                })
        }
        builder.setOnCancelListener { dialogInterface: DialogInterface? -> finish(3) }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Shows the rationale dialog before requesting location access below Android 11
     */
    private fun showRationaleDialog(permissions: Array<String>, callback: xb.DialogBase) {
        val view = View.inflate(activity, R.layout.alert_background_location, null)
        val builder = AlertDialog.Builder(activity)
        val title = LocaleManager.getString("Location permission required")
        builder.setMessage(appName + " " + LocaleManager.getString("To grant location access, choose \"Allow all the time\" at the next step."))
        builder.setTitle(title)
        builder.setCancelable(true)
        builder.setIcon(R.drawable.ic_map_marker_off_grey600_24dp)
        builder.setView(view)
        val checkBox = view.findViewById<View>(R.id.alert_checkbox) as CheckBox
        checkBox.visibility = if (showRemindCheckbox) View.VISIBLE else View.GONE
        if (showRemindCheckbox) {
            checkBox.isChecked = true
            checkBox.setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean -> rememberChoice = checkBox.isChecked }
            checkBox.text = LocaleManager.getString("Remind Me Later")
        }
        (view.findViewById<View>(R.id.background_info) as TextView).text = buildBackgroundMessage()
        // This dialog has no Skip button. Next hands the caller's callback to the permission
        // request, and only cancelling ends the flow here, with 3.
        builder.setPositiveButton(LocaleManager.getString("Next")) { dialogInterface: DialogInterface?, i: Int -> permissionUiController.requestPermissions(requestCode, permissions, callback) }
        builder.setOnCancelListener { dialogInterface: DialogInterface? -> finish(3) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun buildBackgroundMessage(): String {
        var message = LocaleManager.getString("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        // The sentence about ads is added only for free licenses.
        if (YoModel.licenseManager.isFree) {
            message += " " + LocaleManager.getString("This data is also used to support ads.")
        }
        return message
    }

    /**
     * result is stored before the event is emitted, so handlers reading result see the final code.
     */
    private fun finish(result: Int) {
        done = true
        this.result = result

        finishedEvent.emit()
    }

    /**
     * Affects only dialogs built after this call, since each dialog reads showRemindCheckbox when
     * it is created.
     */
    fun setRemindLater(remindLater: Boolean) {
        showRemindCheckbox = remindLater
    }

    fun requestBackgroundLocation() {
        // On Android 11 and later, if background access is already allowed the flow skips straight
        // to the settings dialog; otherwise it asks for foreground access first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!LocationPermissions.isBackgroundAllowed()) {
                showFirstRequestDialog(activity)
            } else {
                showSettingsDialog(activity)
            }
            return
        }

        // Below Android 11: check background access, otherwise explain and request the foreground permissions
        if (PermissionChecks.hasPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            finish(1)
            return
        }
        // Empty results end this branch with 2, unlike the Android 11 path, which uses 3.
        showRationaleDialog(LocationPermissions.foregroundPermissions(), object : DialogBase() {
            override fun onResult(grantResults: IntArray) {
                if (grantResults.isEmpty()) {
                    finish(2)
                    return
                }
                // Both isGranted and a granted last entry are required. For example, [GRANTED,
                // DENIED] falls through to the settings dialog, whose button below Android 11
                // opens app settings.
                if (LocationPermissions.isGranted(grantResults) && grantResults[grantResults.size - 1] == PackageManager.PERMISSION_GRANTED) {
                    val landscapeManager = Host.shared.getModel().getLocationManager()
                    if (!landscapeManager.hasFixedHome()) {
                        landscapeManager.setGeoLocationOn(true)
                    }
                    finish(1)
                    return
                }
                showSettingsDialog(activity)
            }
        })
    }

    fun dispose() {
    }
}
