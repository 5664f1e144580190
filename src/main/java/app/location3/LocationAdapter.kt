package app.location3

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.resources.ViewIds
import rs.lib.mp.ui.ChoiceItem

/**
 * List adapter used by the weather locations screen.
 *
 * Each row shows a title plus optional subtitle and is tagged with the original item.
 */
class LocationAdapter(
    context: Context,
    private val layoutResId: Int,
    objects: List<ChoiceItem>
) : ArrayAdapter<ChoiceItem>(context, layoutResId, objects) {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /** Bind one location row, reusing a recycled view when Android provides one. */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused as is; attachToRoot is false because the ListView adds the row
        // itself.
        val view = convertView ?: inflater.inflate(layoutResId, parent, false)
        // A null item returns the view unbound, so it may still show a recycled row's text.
        val item = getItem(position) ?: return view

        val title = item.title
        val titleView = view.findViewById<TextView>(ViewIds.title)
        titleView.text = title

        // A null subtitle becomes empty, which clears text left over from a recycled row.
        val subtitle = item.subtitle ?: ""
        val subtitleView = view.findViewById<TextView>(ViewIds.subtitle)
        subtitleView.text = subtitle

        // The tag lets code holding only the row view get its item back.
        view.tag = item

        return view
    }
}
