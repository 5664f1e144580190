/*
 * Prepares the unlock prompt, either for one premium landscape or for the full version in general,
 * on top of an UnlockDialog created once per builder. Confirming emits buyRequested. Dismissing
 * emits unlockRequested and then clears both signals, so subscriptions last only until the first
 * dismissal. buildForLandscapeId picks the title, body and cover image, then returns the
 * AlertDialog built by the wrapped dialog.
 */
package app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.locale.LocaleManager.getString
import app.store.UnlockDialog
import rs.core.print
import rs.core.event.ActionSignal
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.ui.AndroidImages

class UnlockDialogBuilder(activity: Activity) {
    val unlockRequested: ActionSignal = ActionSignal()
    val buyRequested: ActionSignal = ActionSignal()
    private val dialog: UnlockDialog

    private val activity: Activity = activity

    init {
        dialog = UnlockDialog(activity, -1)
        dialog.onConfirm = { onBuyClick() }
        dialog.onDismiss = { onCancelClick() }
    }

    private fun onBuyClick() {
        buyRequested.emit()
    }

    private fun onCancelClick() {
        // Emitting before clear lets current subscribers still hear this dismissal.
        unlockRequested.emit()
        unlockRequested.clear()
        buyRequested.clear()
    }

    fun buildForLandscapeId(landscapeId: String): AlertDialog {
        print("UnlockDialog", "buildForLandscapeId $landscapeId")
        var title: String = getString("Get Full Version")
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
        var isForLandscape = false
        val drawable: Drawable?
        if (landscapeInfo != null && landscapeInfo.hasManifest && landscapeInfo.isPremium && landscapeInfo.manifest.type == "plugin") {
            isForLandscape = true
            val manifest: LandscapeManifest = landscapeInfo.manifest
            val name: String? = landscapeInfo.manifest.name
            // A missing name, or later a missing coverId, throws IllegalStateException from
            // checkNotNull rather than falling back to the generic dialog.
            checkNotNull(name)
            title = getString("Landscape") + " - " + getString(name)
            drawable = ContextCompat.getDrawable(
                activity,
                AndroidImages.get(checkNotNull(manifest.coverId))
            )
        } else {
            drawable = null
        }
        val defaultBody: String = getString("All the landscapes available in Full Version of YoWindow")

        var body = defaultBody
        if (isForLandscape) {
            body = getString("Time trial is over.") + " " + defaultBody
        }

        return dialog.buildDialog(title, body, getString("Unlock landscape"), drawable)
    }
}
