/*
 * Builds an unlock prompt dialog whose image and button both lead to the store through
 * StoreLauncher. Callers set onConfirm and onDismiss before showing it. A click calls onConfirm
 * first and then launches the store. On dismissal onDismiss runs, and then reset clears both
 * callbacks, because autoReset is never changed from true in this class.
 */
package app.store

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import ui.ViewUtils
import app.system.AppBootstrap
import app.analytics.Logger
import device.DeviceInfo
import res.IdRes
import res.LayoutIds

class UnlockDialog(private val activity: Activity, private val requestCode: Int) {
    var onDismiss: (() -> Unit)? = null
    var onConfirm: (() -> Unit)? = null
    /**
     * Because autoReset stays true, each dismissal leaves both callbacks null, so a caller reusing
     * this instance must assign them again.
     */
    private var autoReset = true

    private fun onImageClicked(v: View) {
        Logger.log("UnlockDialog", "image clicked")
        if (onConfirm != null) onConfirm!!()
        launchStore()
    }

    private fun onUnlockClicked(v: View) {
        Logger.log("UnlockDialog", "unlock button clicked")
        if (onConfirm != null) onConfirm!!()
        launchStore()
    }

    private fun onDismissed(di: DialogInterface) {
        Logger.log("UnlockDialog", "dismiss")
        if (onDismiss != null) onDismiss!!()
        if (autoReset) reset()
    }

    private fun launchStore() {
        // With the lunar flag set, the unlimited store page opens via startActivity; otherwise
        // openStoreForResult is called with source 1 and this dialog's requestCode.
        if (AppBootstrap.isLunarInstalled) StoreLauncher.openUnlimitedStore(activity)
        else StoreLauncher.openStoreForResult(activity, 1, requestCode)
    }

    fun buildDialog(title: CharSequence, message: CharSequence, buttonText: CharSequence, image: Drawable? = null): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)

        val mobile = DeviceInfo.isMobile()
        val dialogViewId: Int = if (mobile) LayoutIds.unlock_dialog_mobile else LayoutIds.unlock_dialog
        // The view is inflated without a parent and is attached to the dialog later through
        // builder.setView.
        val dialogView = inflater.inflate(dialogViewId, null, false)

        val portrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The image is hidden when none is given, or on a phone in a non-portrait orientation. For
        // example, a phone in landscape with a drawable still gets the drawable and the click
        // listener, but the view stays invisible.
        val hideImage = image == null || (!portrait && DeviceInfo.isPhone())
        val imageView = dialogView.requireViewById<ImageView>(IdRes.image)
        ViewUtils.setVisible(imageView, !hideImage)
        if (image != null) {
            imageView.setImageDrawable(image)
            imageView.setOnClickListener { v -> onImageClicked(v) }
        }

        val unlockButton = dialogView.requireViewById<Button>(IdRes.unlock_button)
        unlockButton.text = buttonText
        unlockButton.setOnClickListener { v -> onUnlockClicked(v) }

        val headlineView = dialogView.requireViewById<TextView>(IdRes.title)
        headlineView.text = title

        val messageView = dialogView.requireViewById<TextView>(IdRes.message)
        messageView.text = message

        builder.setView(dialogView)

        val dialog: AlertDialog = builder.create()
        // Every dialog built by this instance calls the same onDismissed, so all of them share one
        // pair of callbacks.
        dialog.setOnDismissListener { dialog: DialogInterface -> onDismissed(dialog) }
        return dialog
    }

    fun reset() {
        onDismiss = null
        onConfirm = null
    }
}
