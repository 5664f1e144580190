/*
 * Builds the "near" category from the landscapes that a location's server info lists.
 * setLocationInfo must be called first, since myLocationInfo is lateinit. buildItems maps each
 * server landscape to a pinned, unlocked NearLandscapeViewItem. composeItemList adds the category
 * only when at least one item results.
 */
package app.landscape.category

import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import app.organizer.NearLandscapeViewItem
import runtime.Clock
import app.location2.WeatherLocation
import app.location2.LocationInfo
import rs.core.print
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo

class LocationLandscapeRepository : LandscapeCategoryProvider{
    private lateinit var myLocationInfo: LocationInfo

    private fun buildItems(landscapes: Array<WeatherLocation.Landscape>?): ArrayList<LandscapeViewItem> {
        val list = ArrayList<LandscapeViewItem>()
        if (landscapes == null) return list
        for (landscape in landscapes) {
            // The resolved photo id is both the item's id and the key used to look up local info
            // below.
            val photoId = LandscapeServer.resolveFenneRenId(landscape.shortId)
            val item = NearLandscapeViewItem(photoId)
            item.title = landscape.name
            // A server entry without shortId throws IllegalStateException and aborts the whole
            // build.
            item.shortId = checkNotNull(landscape.shortId)
            item.thumbnailUrl =  LandscapeServer.resolvePhotoThumbnailUrl(landscape.shortId)
            val info = LandscapeInfoCollection.getOrNull(photoId)
            item.isPinned = true
            item.hasNightView = landscape.hasView(LandscapeViewInfo.ID_NIGHT)
            item.unlocked = true
            // The item is hidden when local info for that photo id exists and has a manifest.
            if (info != null && info.hasManifest) {
                item.isHidden = true
            }
            list.add(item)
        }
        return list
    }

    private fun loadItems(): MutableList<LandscapeViewItem> {
        val t = Clock.now()
        // A null landscapes array gives an empty list rather than an error.
        val landscapes = myLocationInfo.requireServer().landscapes
        val list = ArrayList<LandscapeViewItem>()
        val newList = buildItems(landscapes)
        print(TAG, "loadItems: started. server info count ${landscapes?.size}")
        list.addAll(newList)
        print(TAG, "loadItems: finished in ${Clock.now() - t} ms with ${newList.size} items")
        return list
    }

    override fun composeItemList(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val categoryItem = CategoryViewItem("near", LocaleManager.getString("Nearby"))
        val list2 = loadItems()
        if (list2.isNotEmpty()) {
            categoryItem.items.addAll(list2)
        }
        // With no nearby items the category is left out entirely, and the list is returned
        // unchanged.
        if (list2.isEmpty()) {
            return list
        }
        list.add(categoryItem)
        return list
    }

    fun setLocationInfo(locationInfo: LocationInfo) {
        myLocationInfo = locationInfo
    }

    companion object {
        private const val TAG = "LocationLandscapeRepository"
    }
}
