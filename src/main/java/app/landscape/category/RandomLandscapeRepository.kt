/*
 * Supplies the single-item "Random" category. composeItemList appends a category holding one
 * "#random" view item, whose thumbnail comes from the landscape the random controller currently
 * picks, and refreshThumbnail recomputes that thumbnail later.
 */
package app.landscape.category

import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

class RandomLandscapeRepository : LandscapeCategoryProvider {
    var enabled = false

    override fun composeItemList(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val category = CategoryViewItem("random", LocaleManager.getString("Random"))
        if (enabled) {
            category.isNew = true
        }
        val viewItem = LandscapeViewItem("random", "#random")
        viewItem.thumbnailUrl = currentThumbnailUrl()
        category.items = mutableListOf(viewItem)
        // list + category builds a new list, so the list passed in is left unchanged.
        return list + category
    }

    fun pickLandscapeId(): String? {
        val controller = YoModel.landscapeManager.randomController
        val currentId = controller.currentId
        val nextId = controller.nextId
        // Switches to nextId only when the current landscape has expired and a next one exists;
        // otherwise it returns currentId, which may be null.
        return if (controller.isCurrentExpired && nextId != null) nextId else currentId
    }

    private fun currentThumbnailUrl(): String? {
        val landscapeId = pickLandscapeId() ?: return null
        // The default landscape stands for "#random" until the first random one is downloaded; it
        // has no server thumbnail.
        if (!LandscapeInfo.isRemote(landscapeId)) return null
        return LandscapeServer.resolvePhotoThumbnailUrl(LandscapeServer.getShortId(landscapeId))
    }

    fun refreshThumbnail(categoryViewItem: CategoryViewItem) {
        // Expects the category built by composeItemList, whose only item sits at index 0; a
        // category with an empty items list would throw here.
        val viewItem = categoryViewItem.items[0]
        viewItem.thumbnailUrl = currentThumbnailUrl()
    }
}
