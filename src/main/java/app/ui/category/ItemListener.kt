package app.ui.category

import android.widget.ImageView
import app.organizer.LandscapeViewItem

/**
 * What a landscape list row reports to its list: taps, long taps, the row being bound and the
 * request for its thumbnail.
 */
interface ItemListener {
    fun onItemClick(position: Int, item: LandscapeViewItem)

    fun onItemLongClick(position: Int, item: LandscapeViewItem): Boolean

    fun onItemDismissed(item: LandscapeViewItem)

    fun loadThumbnail(position: Int, item: LandscapeViewItem, thumbnail: ImageView)

    /**
     * A row is bound to [item]: what the list's onItemDismissed does (an item still waiting to be
     * loaded leaves the list).
     */
    fun onItemBind(item: LandscapeViewItem) = onItemDismissed(item)
}
