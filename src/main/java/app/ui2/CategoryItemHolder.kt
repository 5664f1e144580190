/*
 * A row holder for the landscape organizer that wires each row's click to the model. Each bind
 * replaces the click listener, so a recycled view reports the item it currently shows.
 */
package app.ui2

import android.view.View
import app.organizer.LandscapeOrganizerViewModel
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem

class CategoryItemHolder(itemView: View, private val model: LandscapeOrganizerViewModel) : ModelItemHolder(itemView) {

    override fun bindModel(groupPos: Int, categoryViewItem: CategoryViewItem, item: LandscapeViewItem) {
        // Tapping the row reports the item to the listener.
        itemView.setOnClickListener { model.onItemClick(item) }
    }

}
