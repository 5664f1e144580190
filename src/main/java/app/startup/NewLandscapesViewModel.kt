/*
 * Builds the category list for the new-landscapes dialog from the showcase model. After an
 * uncancelled guide, it records what was shown as notified. loadItems publishes the list either at
 * once or after the showcase database read finishes. composeItemList gives each wholly new,
 * un-notified, non-empty group its own category, and gathers landscapes that are new on their own
 * into a leading "newww" category. Both kinds are kept in a pending buffer that onGuideFinish
 * flushes by setting isNotified and writing the showcase.
 */
package app.startup

import androidx.lifecycle.ViewModel
import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import app.landscape.category.ShowcaseViewItemRepository
import app.analytics.Logger
import app.system.SystemContext
import rs.core.event.ObservableValue
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

class NewLandscapesViewModel : ViewModel() {
    val items = ObservableValue<List<CategoryViewItem>?>(null)
    val selected = ObservableValue<LandscapeViewItem?>(null)
    private var pendingBuffer: ItemBuffer? = null

    /**
     * Example: for [newww{A,B}, g7{C}] this returns C's id; for [newww{A}] it returns A's; for
     * [g7{C,D}] it returns C's. Indexing [0] throws if the chosen category is empty.
     */
    fun getSelectedLandscapeId(): String? {
        val list = items.value ?: return null
        if (list.isEmpty()) return null
        val item = list[0] as CategoryViewItem
        if (item.categoryId == "newww" && list.size != 1) {
            val nextItem = list[1]
            return (nextItem.items as List<LandscapeViewItem>)[0].landscapeId
        }
        return (item.items as List<LandscapeViewItem>)[0].landscapeId
    }

    fun loadItems() {
        val showcaseRepo = YoModel.showcaseRepo
        // If the showcase is already loaded, the list is published synchronously; otherwise it
        // arrives through onReadShowcaseFinished.
        if (showcaseRepo.showcaseModel.isLoaded()) {
            items.value = composeItemList()
            return
        }
        showcaseRepo.readShowcaseDatabase()
        showcaseRepo.onReadShowcaseFinished.listen {
            items.value = composeItemList()
        }
    }

    fun composeItemList(): MutableList<CategoryViewItem> {
        val start = System.currentTimeMillis()
        val res = ArrayList<CategoryViewItem>()
        // A fixed id marks the aggregate category; both the guide and getSelectedLandscapeId check
        // for it.
        val newILandscapesItem = CategoryViewItem("newww", LocaleManager.getString("Landscapes"))
        newILandscapesItem.items = ArrayList<LandscapeViewItem>()
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        val buffer = ItemBuffer()
        Logger.logFormat(
            "NewLandscapeViewModel",
            "composeItemList: processing %d groups",
            showcaseModel.groups.size
        )
        // split all to:
        // (a) category items, specific for group whole group is new
        // (b) to add to the "new landscapes" special category item
        for (group in showcaseModel.groups) {
            val localModel = group.localModel
            val id = group.groupId.toString()
            // A group gets its own category only when it is new, not yet notified and has at least
            // one landscape.
            if (localModel.isNew && !localModel.isNotified && !group.serverModel.landscapes.isEmpty()) {
                val categoryViewItem = CategoryViewItem(id, LocaleManager.getString(group.serverModel.name))
                // The items list is cleared and refilled in place, which requires it to be a
                // MutableList.
                val categoryViewItemItems = categoryViewItem.items as MutableList<LandscapeViewItem>
                categoryViewItemItems.clear()
                categoryViewItemItems.addAll(buildItems(id, group.serverModel.landscapes))
                res.add(categoryViewItem)
                // The group is remembered so updateGroups can set its isNotified later.
                buffer.pendingItems.add(group)
            } else {
                val categoryNewItemItems = ArrayList<LandscapeViewItem>()
                // addUnique checks buffer.landscapeItems, so a landscape reached through two
                // groups is listed once.
                addNewLandscapes(group, {addUnique(buffer, categoryNewItemItems, it)})
                if (!categoryNewItemItems.isEmpty()) {
                    newILandscapesItem.items.addAll(categoryNewItemItems)
                }
            }
        }
        // add the new landscapes category as the first item, if it is not empty
        if (!newILandscapesItem.items.isEmpty()){
            // Placed at index 0 because getSelectedLandscapeId looks at the first entry.
            res.add(0, newILandscapesItem)
        }
        val time = System.currentTimeMillis() - start
        Logger.logFormat(
            "NewLandscapeViewModel",
            "composeItemList: finished in %d ms, landscapes=%d, categories %d",
            time, newILandscapesItem.items.size, res.size)
        // An empty buffer leaves any earlier pending buffer in place; a non-empty one replaces it.
        if (!buffer.isEmpty) {
            pendingBuffer = buffer
        }
        return res
    }

    private fun addUnique(buffer: ItemBuffer, list: MutableList<LandscapeViewItem>, value: LandscapeViewItem) {
        if (buffer.landscapeItems.contains(value)) return
        list.add(value)
        buffer.landscapeItems.add(value)
    }

    fun onGuideFinish(fail: Boolean) {
        Logger.logFormat("NewLandscapeViewModel", "onGuideFinish: cancelled=%b", fail)
        // Clearing the notification happens whether or not the guide was cancelled.
        SystemContext.initializer.getInstanceOrNull().reset()
        // A cancelled guide marks nothing, so the same landscapes can be offered again.
        if (fail) return
        AppOptions.setNewLandscapesSeen(false)
        flushPending()
    }

    private fun flushPending() {
        pendingBuffer?.let {
            updateLandscapeInfos(it.landscapeItems)
            updateGroups(it.pendingItems)
        }
        // Set to null after flushing so a second finish does not repeat the updates.
        pendingBuffer = null
    }

    private fun updateLandscapeInfos(list: List<LandscapeViewItem>) {
        if (list.isEmpty()) return
        val start = System.currentTimeMillis()
        for (item in list) {
            val info = LandscapeInfoCollection.getOrNull(item.landscapeId)
            // Landscapes with no info entry are skipped without error.
            if (info == null) continue
            info.isNotified = true
            info.apply()
        }
        val time = System.currentTimeMillis() - start
        Logger.logFormat(
            "NewLandscapeViewModel",
            "updateLandscapeInfos: items %d in %d ms",
            list.size,
            time
        )
    }

    private fun updateGroups(list: List<GroupModel>) {
        if (list.isEmpty()) return
        val start = System.currentTimeMillis()
        val showcaseModel = YoModel.showcaseRepo
        val showcase = showcaseModel.showcaseModel
        for (item in list) {
            // Only groups still present in the showcase, matched by groupId, are marked.
            val index = showcase.groups.indexOfFirst { it.groupId == item.groupId }
            if (index != -1) {
                item.localModel.isNotified = true
            }
        }
        val time = System.currentTimeMillis() - start
        Logger.logFormat(
            "NewLandscapeViewModel",
            "updateGroups: items %d in %d ms",
            list.size,
            time
        )
        // The write runs after the loop even if no group matched.
        showcaseModel.writeAsync()
    }

    fun selectLandscape(item: LandscapeViewItem) {
        selected.value = item
    }

    private fun addNewLandscapes(
        group: GroupModel,
        add: (LandscapeViewItem)->Unit
    ) {
        val landscapes: List<ShowcaseLandscapeModel> = group.serverModel.landscapes
        for (landscape in landscapes) {
            val id = landscape.id.toString()
            val info = LandscapeInfoCollection.getOrNull(
                LandscapeServer.resolveFenneRenId(id)
            )
            if (info == null) continue
            // Only landscapes that are new and not yet notified get an item.
            if (!info.isNew || info.isNotified) continue
            val item = ShowcaseViewItemRepository.createViewItem("newww", landscape)
            add(item)
        }
    }

    /**
     * Holds what one composeItemList call offered, so that exactly that set is marked after the
     * guide.
     */
    private class ItemBuffer {
        val pendingItems = ArrayList<GroupModel>()
        val landscapeItems = ArrayList<LandscapeViewItem>()
        val isEmpty: Boolean
            get() {
                return landscapeItems.isEmpty() && pendingItems.isEmpty()
            }
    }

    companion object {
        private fun buildItems(
            categoryId: String,
            landscapes: List<ShowcaseLandscapeModel>
        ): MutableList<LandscapeViewItem> {
            val res = ArrayList<LandscapeViewItem>()
            for (landscape in landscapes) {
                res.add(ShowcaseViewItemRepository.createViewItem(categoryId, landscape))
            }
            return res
        }
    }
}

/**
 * Takes the "New landscapes added" notification (id 31, posted by LandscapeNotificationController)
 * off the status bar, as the guide has now shown them; nothing to do before the system context
 * stands.
 */
private fun SystemContext?.reset() {
    val context = this?.appContext ?: return
    val manager = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    manager.cancel(31)
}
