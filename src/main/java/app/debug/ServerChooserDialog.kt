/*
 * Shows a single-choice dialog for picking the backend server and saves the choice to AppOptions.
 * The list starts with a localized Auto entry and the main host. The mirror host is added only
 * when isRussiaAccountEstimation is true or in debug mode.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import debug.DebugFlags

import java.util.ArrayList

import app.locale.LocaleManager

import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

object ServerChooserDialog {

    fun show(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(LocaleManager.getString("Server"))
        val servers = arrayListOf(LocaleManager.getString("Auto"), "server-main.example")
        if (YoModel.licenseManager.isRussiaAccountEstimation || DebugFlags.isDebugMode) {
            servers.add("server-mirror.example")
        }
        val currentServer = AppOptions.getServer()
        // A stored server that is not in the list, including null for automatic, falls back to
        // Auto at index 0.
        var selectedIndex = servers.indexOf(currentServer)
        if (selectedIndex == -1) {
            selectedIndex = 0
        }
        val items = servers.toTypedArray<String>()
        builder.setSingleChoiceItems(items, selectedIndex) { dialog, which ->
            ServerChooserDialog.selectServer(servers, dialog, which)
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun selectServer(servers: ArrayList<String>, dialog: DialogInterface, index: Int) {
        val server = servers[index]
        // the first entry means automatic server choice
        AppOptions.setServer(if (index == 0) null else server)
        dialog.dismiss()
    }
}
