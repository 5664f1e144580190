/*
 * Compares two snapshots of a category's items for RecyclerView's DiffUtil, casting every entry to
 * LandscapeViewItem. Items match on landscape id plus category, and their contents match on
 * equality.
 */
package app.diff

import androidx.recyclerview.widget.DiffUtil
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem

class ItemsDiffCallback(
    private val old: CategoryViewItem,
    private val new: CategoryViewItem
) : DiffUtil.Callback() {

    override fun areContentsTheSame(oldLeft: Int, newRight: Int): Boolean {
        // When showThumbnails differs between snapshots, no pair matches, so every row is treated
        // as removed and re-added.
        if (old.showThumbnails != new.showThumbnails) {
            return false
        }

        return (old.items[oldLeft] as LandscapeViewItem) == (new.items[newRight] as LandscapeViewItem)
    }

    override fun areItemsTheSame(oldLeft: Int, newRight: Int): Boolean {
        if (old.showThumbnails != new.showThumbnails) {
            return false
        }

        val a1 = old.items[oldLeft] as LandscapeViewItem
        val a2 = new.items[newRight] as LandscapeViewItem

            return a1.landscapeId == a2.landscapeId &&
                    a1.category == a2.category
    }

    override fun getNewListSize(): Int {
        return new.items.size
    }

    override fun getOldListSize(): Int {
        return old.items.size
    }

}
