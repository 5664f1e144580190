/*
 * Asks for the notification permission that showing the temperature in the status bar needs, from
 * Android 13 (TIRAMISU) on. canShowPrompt gates the step, and each time the reminder check says no
 * it bumps a counter that feeds the next decision. onLaunch fills the native promo model with text
 * and presents it. Its cancel handler requests POST_NOTIFICATIONS when the promo was shown and
 * otherwise finishes the step. The permission callback records that the request was made, notifies
 * the ongoing notification controller, shows a help dialog when denied, and finishes. onDispose
 * completes the promo.
 */
package app.startup

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.text.SpannableStringBuilder
import platform.AppContext
import util.Interpolation
import app.device.info.DeviceUtils
import app.guide.TimedGuide
import app.host.Host
import app.locale.LocaleManager
import app.model.StoreConfig
import dialogs.NotificationPermissionDialog
import promo.PromoBase
import xb.DialogBase
import yo.core.options.GeneralOptions

class NotificationPermissionStep(controller: StartupPromoChooser) : TimedGuide(controller) {
    /**
     * The presented promo, kept so onDispose can complete it.
     */
    private var dialog: PromoBase? = null

    init {
        // Launch is marked as requested from construction, as StartupPromoChooser does by hand for
        // some other steps before startGuide.
        launchRequested = true
    }

    override fun onLaunch() {
        val dialog = host.window.nativeUi.getModel()
        dialog.setSubtitle(LocaleManager.getString("Temperature in Status Bar"))
        val builder = SpannableStringBuilder()
        builder.append(LocaleManager.getString("Allow YoWindow to show notifications"))
        dialog.setPrimaryButton(builder)
        dialog.setSecondaryButton(LocaleManager.getString("Required to display the current temperature in the Status Bar"))
        dialog.okButtonText = LocaleManager.getString("Next")
        dialog.source = "temperature_status"
        // The cancel callback decides the outcome: a timeout counts as a skipped reminder, and a
        // shown promo leads on to the system permission request.
        dialog.setOnCancel { onGuideAction(dialog, this) }
        dialog.present()
        this.dialog = dialog
    }

    override fun onDispose() {
        dialog?.complete()
    }

    private val permissionCallback: DialogBase = object : DialogBase() {
        override fun onResult(grantResults: IntArray) {
            // Android returns an empty result when the request is interrupted; the step then
            // finishes without recording anything.
            if (grantResults.isEmpty()) {
                finish()
                return
            }
            // Any result other than PERMISSION_DENIED counts as granted.
            val isGranted = grantResults[0] != PackageManager.PERMISSION_DENIED
            // Marked as requested whatever the answer, so canShowPrompt returns false from now on
            // and the step is never offered again.
            GeneralOptions.instance.isNotificationPermissionRequested = true
            val ongoingController = Host.shared.ongoingNotificationController
            ongoingController?.onPermissionGranted()
            if (!isGranted) {
                onPermissionDenied(this@NotificationPermissionStep)
            }
            finish()
        }
    }

    fun requestNotificationPermission() {
        (host as StartupPromoChooser).mainFragment.permissionUiController.requestPermissions(
            1,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            permissionCallback
        )
    }

    private fun showNotificationHelp() {
        val activity = (host as StartupPromoChooser).mainFragment.requireActivity()
        val dialog = NotificationPermissionDialog(activity)
        dialog.show()
    }

    companion object {
        fun canShowPrompt(): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return false
            }
            if (!StoreConfig.supportsNotifications()) return false
            val context = AppContext.instance.context
            // If notifications are already enabled, there is nothing to ask for.
            if (DeviceUtils.areNotificationsEnabled2(context)) return false
            val options = GeneralOptions.instance
            if (options.isNotificationPermissionRequested) return false

            // Each false answer from shouldRemind raises the counter, so the next call passes a
            // larger value; a true answer leaves it unchanged.
            return Interpolation
                .instance
                .shouldRemind(options.notificationPermissionGuideRemindCounter)
                .also {
                    if (!it) {
                        options.notificationPermissionGuideRemindCounter++
                    }
                }
        }

        private fun onPermissionDenied(step: NotificationPermissionStep) {
            step.showNotificationHelp()
        }

        private fun onGuideAction(promo: PromoBase, step: NotificationPermissionStep) {
            // A timed-out promo raises the same counter that canShowPrompt passes to shouldRemind,
            // so it counts like a declined reminder.
            if (promo.hasTimedOut()) {
                val options = GeneralOptions.instance
                options.notificationPermissionGuideRemindCounter++
            }
            if (promo.isShown) {
                step.requestNotificationPermission()
            } else {
                step.finish()
            }
        }
    }
}
