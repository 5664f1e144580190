package yo.app.view.ads

import android.app.AlertDialog
import app.debug.MainFragment
import app.locale.LocaleManager
import yo.activity.MainActivity

/**
 * A stand-in for the exit ad (the ad network's dialog shown when a free user leaves the app). No
 * ad is loaded: the dialog only asks whether to exit, and exits the activity on confirmation.
 */
class ExitAdController(private val fragment: MainFragment) {
    var isStarted = false
        private set
    private var dialog: AlertDialog? = null

    fun start() {
        isStarted = true
    }

    fun openDialog() {
        val activity = fragment.requireActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(LocaleManager.getString("Exit"))
        builder.setPositiveButton(LocaleManager.getString("OK")) { _, _ ->
            (activity as MainActivity).exitOnBack()
        }
        builder.setNegativeButton(LocaleManager.getString("Cancel"), null)
        val d = builder.create()
        dialog = d
        d.show()
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
        isStarted = false
    }
}
