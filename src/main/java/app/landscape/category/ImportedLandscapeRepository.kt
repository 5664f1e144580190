/*
 * Supplies the "recent" category, backed by a storage repository created lazily on first access.
 * loadRecentLandscapes replaces recentItems with freshly loaded, prepared items, and
 * updateCategoryItem copies them into the category. removeLandscape and updateLandscape change
 * that list and report through recentChangeEvent with the item's position. recentItems is not
 * guarded by a lock. organizerParams must be assigned before items are prepared, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package app.landscape.category

import app.landscape.LandscapeItemFactory
import app.landscape.LandscapeRepository2
import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.organizer.LandscapeSelectionItem
import app.organizer.LandscapeViewItem
import runtime.Clock
import landscape.comment.LocationParams
import app.analytics.Logger
import rs.core.print
import rs.core.event.FunctionSignal
import rs.core.task.ResultTask
import rs.core.task.TaskEvent
import app.analytics.Analytics2

object ImportedLandscapeRepository: LandscapeCategoryProvider {
    private const val TAG = "ImportedLandscapeRepository"

    /**
     * Background task whose result is what storage.canDelete reports for the item; result stays
     * false until doRun has run.
     */
    class ImportedDeleteTask(private val item: LandscapeViewItem): ResultTask<Boolean>() {
        var result = false
        override fun doRun() {
            result = storage.canDelete(item)
        }
        override fun produceResult(): Boolean = result
    }

    /**
     * Read by prepareItem to mark the selected landscape, so it must be assigned before loading or
     * updating.
     */
    lateinit var organizerParams: LocationParams

    val recentChangeEvent = FunctionSignal()
    private val lazyStorage = lazy { createStorage() }
    /**
     * Public mutable list with no locking, shared by load, remove and replace.
     */
    val recentItems: MutableList<LandscapeViewItem> = ArrayList()

    override fun composeItemList(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        // Added as an empty stub; updateCategoryItem fills it once items are loaded.
        val categoryItem = CategoryViewItem("recent", LocaleManager.getString("Recent"))
        categoryItem.items.clear()
        categoryItem.isStub = true
        list.add(categoryItem)
        return list
    }

    fun updateCategoryItem(categoryViewItem: CategoryViewItem) {
        categoryViewItem.isStub = false
        // A copy, so later changes to recentItems do not alter the category's items.
        categoryViewItem.items = ArrayList(recentItems)
    }

    private fun prepareItem(item: LandscapeViewItem) {
        item.supportsActionMode = true
        item.showComments = false
        item.isSelected = item.landscapeId == organizerParams.locationId
    }

    private fun createStorage(): LandscapeRepository2 = LandscapeItemFactory.createItem("recent")

    private val storage: LandscapeRepository2
        get() = lazyStorage.value

    fun removeLandscape(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        Analytics2.checkThread()
        // Captured before the task runs; -1 if the item is not in the list.
        val position = recentItems.indexOf(landscapeItem)
        val task = ImportedDeleteTask(landscapeItem)
        val onFinishSignal = task.onFinishSignal
        onFinishSignal.connectFunction { event -> deleteLandscape(task, landscapeItem, position, callback, event as TaskEvent) }
        task.start()
    }

    private fun deleteLandscape(task: ImportedDeleteTask, item: LandscapeViewItem, position: Int, callback: (Boolean) -> Unit, event: TaskEvent) {
        val ok = task.produceResult()
        print(TAG, "deleteLandscape: $item deleted ${ok}")
        // On success the item is dropped and listeners get the position captured at request time;
        // the callback is invoked in both cases.
        if (ok) {
            recentItems -= item
            recentChangeEvent(LandscapeSelectionItem.removeEvent(position, item))
        }
        callback.invoke(ok)
    }

    fun canDelete(item: LandscapeViewItem): Boolean {
        return storage.canDelete(item)
    }

    fun isAvailable(landscapeId: String): Boolean = storage.containsLandscape(landscapeId)

    /**
     * Clears and refills recentItems with the prepared results and also returns them.
     */
    fun loadRecentLandscapes(): List<LandscapeViewItem> {
        val t = Clock.now()

        val recentItems2 = ArrayList<LandscapeViewItem>()
        recentItems2.addAll(storage.loadItems())
        recentItems2.forEach { prepareItem(it) }
        recentItems.clear()
        recentItems.addAll(recentItems2)

        Logger.setIntKey("recentLandscapesCount", recentItems2.size)
        print(TAG, "loadInfoAndViewItems: finished with ${recentItems2.size} items in ${Clock.now() - t} ms")
        return recentItems2
    }

    /***
     * Update the result of {@see #loadRecentLandscapes}
     * Does not update LandscapeInfoCollection
     */
    fun updateLandscape(item: LandscapeViewItem) {
        // Unlike the author repository there is no thread check here; the index is looked up again
        // when the async load completes.
        val index = recentItems.indexOfFirst {it.landscapeId == item.landscapeId}
        if (index < 0) return
        // The index is looked up again in the callback, and the replacement is skipped if the item
        // has been removed meanwhile.
        storage.loadItemInfoAsync(item) { createdItem ->
            val currentIndex = recentItems.indexOfFirst { it.landscapeId == item.landscapeId }
            if (currentIndex >= 0) replaceLandscape(currentIndex, (createdItem as LandscapeViewItem))
        }
    }

    /**
     * Expects a valid index; updateLandscape passes only non-negative indices found just before
     * the call.
     */
    private fun replaceLandscape(index: Int, item: LandscapeViewItem) {
        recentItems[index] = item
        prepareItem(item)
        recentChangeEvent(LandscapeSelectionItem.updateEvent(index, item))
    }
}
