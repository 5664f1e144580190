package repository

import app.organizer.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * View items of the landscapes the organizer and the landscape card have touched in this run,
 * keyed by landscape id: the editor registers a landscape it created or changed, and the
 * organizer and the card drop an item once its landscape is removed.
 */
object ItemRepository {
    private val items = LinkedHashMap<String, LandscapeViewItem>()

    /** Registers the landscape, or refreshes the info of its item when it is already known. */
    fun register(info: LandscapeInfo): LandscapeViewItem {
        val item = items.getOrPut(info.id) { LandscapeViewItem("author", info.id) }
        item.info = info
        return item
    }

    fun remove(item: LandscapeViewItem) {
        items.remove(item.landscapeId)
    }

    fun onLandscapeRemoved(item: LandscapeViewItem) {
        remove(item)
    }

}
