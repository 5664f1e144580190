/*
 * Shows a list of ListMenuItem entries inside a platform AlertDialog. The list view and the dialog
 * are built once when the object is created, so each show reuses the same dialog. A tap on an item
 * reports that item through itemClickCallback. Dismissal reports the controller through
 * dismissCallback.
 */
package rs.lib.mp.ui

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.ListView
import yo.app.R

/**
 * List dialog controller.
 */
class ListDialogController(private val items: ArrayList<ListMenuItem>, private val context: Context): ListDialog() {
    /**
     * Inflater from the context.
     */
    private val inflater =  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Layout that is used as a dialog content.
     */
    private val contentView = inflater.inflate(R.layout.dialog_list, null)

    /**
     * Android dialog.
     */
    private var dialog: AlertDialog

    init {
        // Setup list
        val listView = contentView.findViewById<ListView>(R.id.list)
        // The adapter gets a copy of items as an array, so later changes to the list are not
        // shown.
        listView.adapter = SectionItem(context, R.layout.list_item, R.id.text, items.toTypedArray())
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = listView.adapter.getItem(position) as ListMenuItem
            itemClickCallback?.invoke(item)
        }

        // Setup dialog
        val builder = AlertDialog.Builder(context)
        builder.setView(contentView)
        builder.setOnDismissListener {
            // Here this is the controller, not the dialog.
            dismissCallback?.invoke(this)
        }
        dialog = checkNotNull(builder.create())
    }

    /**
     * Show dialog.
     */
    override fun show() {
        // The same dialog instance is shown each time.
        dialog.show()
    }
}
