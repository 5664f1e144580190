/*
 * A base list holder whose subclasses bind one position of a CategoryViewItem.
 */
package app.ui2

import android.view.View
import app.organizer.CategoryViewItem

abstract class ItemViewHolder(itemView: View) : ListItemHolder(itemView) {

    abstract fun bindItem(position: Int, items: CategoryViewItem)

}
