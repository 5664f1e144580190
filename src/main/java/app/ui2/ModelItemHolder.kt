/*
 * A base RecyclerView holder whose subclasses bind a landscape item together with a group position
 * and a CategoryViewItem.
 */
package app.ui2

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem

abstract class ModelItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bindModel(groupPos: Int, items: CategoryViewItem, landscape: LandscapeViewItem)

}
