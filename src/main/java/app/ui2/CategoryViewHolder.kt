package app.ui2

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.organizer.CategoryViewItem

/**
 * A row of the landscape category list; the view type tells the adapter which holder a row needs.
 */
abstract class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun getViewType(): Int

    abstract fun bindItem(position: Int, categoryViewItem: CategoryViewItem)
}
