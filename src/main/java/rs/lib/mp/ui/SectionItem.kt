package rs.lib.mp.ui

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The list dialog's adapter: one row layout per item, its text view showing the item's title.
 */
class SectionItem(context: Context, resource: Int, textViewResourceId: Int, objects: Array<ListMenuItem>) : ArrayAdapter<ListMenuItem>(context, resource, textViewResourceId, objects)
