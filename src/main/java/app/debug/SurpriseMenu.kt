/*
 * Builds an AlertDialog around an inflated list view that is bound to the given adapter and titled
 * with the localized "Surprises" string. A row click first dismisses the dialog and then reports
 * the row position to the callback.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import app.locale.LocaleManager
import yo.app.R

object SurpriseMenu {
    /**
     * Exposes createDialog as a static method to Java callers.
     */
    @JvmStatic
    public fun createDialog(activity: Activity, adapter: OverflowMenuAdapter, callback: (Int) -> Unit): AlertDialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.surprise_list_layout, null)
        val list = view.findViewById<View>(R.id.list) as ListView
        list.adapter = adapter
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(LocaleManager.getString("Surprises"))
        builder.setView(view)

        // Created before the click listener is attached so the listener can capture it and dismiss
        // it.
        val dialog = builder.create()
        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                dialog.dismiss()
                // The position is the adapter row index, which the caller maps back into its own
                // item list.
                callback.invoke(position)
            }
        }
        return dialog
    }
}
