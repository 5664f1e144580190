/*
 * Shows a localized alert saying location access was denied, with one button labeled with the
 * settings text. A tap on it calls onSettingsOpen, which each subclass supplies.
 */
package app.resources

import android.app.AlertDialog
import android.content.Context

import app.locale.LocaleManager

abstract class LocationDeniedDialog(private val context: Context) {
    fun showDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(LocaleManager.getString("YoWindow was denied location access.") + " " +
                LocaleManager.getString("Enable location access in YoWindow system settings."))
        builder.setPositiveButton(LocaleManager.formatString("Open {0}", LocaleManager.settingsText)) { _, _ -> onSettingsOpen() }
        builder.create().show()
    }

    abstract fun onSettingsOpen()

}
