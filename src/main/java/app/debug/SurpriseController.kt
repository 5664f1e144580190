/*
 * Shows a dialog of surprise menu items and turns the chosen item's id into an action. The first
 * call to show builds the dialog through SurpriseMenu.createDialog, using an OverflowMenuAdapter
 * over the view model's surprise items. Later calls reuse that dialog and only refresh the
 * adapter. Picking a row dismisses the dialog and passes the row's id to applySurprise. That
 * method logs an analytics event, then either asks the activity host to open a surprise or
 * football, or launches an external VIEW intent.
 */
package app.debug

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.activity.ListItem
import app.activity.SurpriseMenu as SurpriseList
import app.analytics.Analytics2
import app.locale.LocaleManager
import app.analytics.Logger
import java.util.HashMap
import java.util.LinkedHashMap

class SurpriseController(private val host: OverflowMenuController) {
    private var params: MutableMap<Any, Any?> = LinkedHashMap()

    /**
     * Null until the first show; after that the same dialog is shown again instead of being
     * rebuilt.
     */
    private var dialog: AlertDialog? = null

    /**
     * Assigned only in the first branch of show, together with dialog, so the reuse branch can
     * rely on it being set.
     */
    private lateinit var surpriseMenuAdapter: OverflowMenuAdapter

    fun getActivityHost(): MainViewController {
        return host.fragment.win
    }

    /**
     * Launches a VIEW intent for a fixed web address. With no handler the user gets a localized
     * "Error" toast, and any other exception is recorded. The analytics event is logged whether or
     * not the launch succeeded.
     */
    private fun openPartnerPromoPage() {
        val activity = getActivityHost().activity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.appmetrica.yandex.com/serve/TRACKING_LINK_ID"))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.recordException(e)
        }
        val paramsMap = HashMap<String, String?>()
        paramsMap.put("name", "fillwords_menu_item_tap")
        Analytics2.logEvent("action", paramsMap)
    }

    /**
     * Same launch-and-fallback pattern as the promo page, but for a store page and without an
     * analytics event.
     */
    private fun openPartnerAppStore() {
        val activity = getActivityHost().activity
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerapp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, LocaleManager.getString("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.recordException(e)
        }
    }

    /**
     * Read from the view model on every access rather than cached.
     */
    val surprises: SurpriseList
        get() = host.menuViewModel.surpriseMenu

    fun applySurprise(id: String) {
        val params = HashMap<String, String?>()
        params.put("name", "menu_surprise")
        Analytics2.logEvent("action", params)

        // Unknown ids match no named branch and go to the generic call in the else branch.
        when (id) {
            "fiesta" -> getActivityHost().openSurprise("fiesta")
            "amelie" -> getActivityHost().openSurprise("amelie")
            "fillwords" -> openPartnerPromoPage()
            "snow_globus" -> openPartnerAppStore()
            "football" -> getActivityHost().openFootball()
            // This runs only for ids not handled above.
            else -> getActivityHost().openSurprise(id)
        }
    }

    /**
     * The index is the clicked row's position. The list is the one captured when the dialog was
     * first built.
     */
    private fun selectItem(list: List<ListItem>, controller: SurpriseController, index: Int) {
        controller.applySurprise(list[index].id)
    }

    fun show() {
        val list = surprises.items
        // Copied to a local so the null check smart-casts for the reuse branch.
        val dialog = this.dialog
        if (dialog == null) {
            surpriseMenuAdapter = OverflowMenuAdapter(host.getActivity(), list)
            val newDialog = SurpriseMenu.createDialog(host.getActivity(), surpriseMenuAdapter) {
                index: Int -> selectItem(list, this, index) }
            this.dialog = newDialog
            newDialog.show()
        } else {
            // Redraws the reused dialog's rows from the adapter's data before showing it again.
            surpriseMenuAdapter.notifyDataSetChanged()
            dialog.show()
        }

    }
}
