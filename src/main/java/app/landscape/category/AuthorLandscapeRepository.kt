/*
 * Supplies the "author" category of the landscape organizer. It is backed by a storage repository
 * from LandscapeItemFactory, which is rebuilt on next use after a major storage change.
 * loadLandscapes runs on a worker thread and fills a list cache and an id map, both guarded by the
 * landscapeItems lock. updateCategoryItem, findLandscape, removeLandscape and updateLandscape read
 * or change that cache. Removals and async info reloads are reported through landscapeChangeEvent
 * with the item's list position. composeItemList chooses one of three category entries, based on
 * whether storage is ready and whether the current location's landscape has a manifest.
 */
package app.landscape.category

import app.landscape.FileLandscapeRepository
import app.landscape.LandscapeItemFactory
import app.landscape.LandscapeRepository2
import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.organizer.LandscapeSelectionItem
import app.organizer.LandscapeViewItem
import app.organizer.createStub
import runtime.Clock
import debug.DebugFlags
import landscape.comment.LocationParams
import app.analytics.Logger
import rs.core.print
import rs.core.event.FunctionSignal
import rs.core.task.ResultTask
import rs.core.task.TaskEvent
import xb.StorageAccessHolder
import app.analytics.Analytics2
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier

object AuthorLandscapeRepository : LandscapeCategoryProvider {
    private const val TAG = "AuthorLandscapeRepository"
    private const val CATEGORY_AUTHOR = "author"

    /**
     * Background task whose result is whatever storage.canDelete reports for the item; result
     * stays false until doRun has run.
     */
    class DeleteTask(private val item: LandscapeViewItem): ResultTask<Boolean>() {
        var result = false

        override fun doRun() {
            result = storage.canDelete(item)
        }

        override fun produceResult(): Boolean = result
    }

    /**
     * Receives remove and update events that carry the item's list position, so listeners can
     * patch their view instead of reloading it.
     */
    val landscapeChangeEvent = FunctionSignal()
    /**
     * Read when items are composed and prepared: locationId marks the selected landscape and
     * showWind hides the add, restore and link actions.
     */
    var organizerParams: LocationParams = LocationParams()

    /**
     * Null until first use and reset by onMajorChange, so the next access to storage builds a
     * fresh repository.
     */
    private var cachedStorage: LandscapeRepository2? = null
    /**
     * Kept in step with landscapeItems; both are changed only inside synchronized(landscapeItems).
     */
    private val landscapeItemsById = HashMap<String, LandscapeViewItem>()
    private val landscapeItems = ArrayList<LandscapeViewItem>()

    init {
        LandscapeStorageNotifier.INSTANCE.onMajorChange.connectFunction(::onMajorChange)
    }

    private fun onMajorChange(e: Any?) {
        print(TAG, "loadInfoAndViewItems: onMajorChange")
        cachedStorage = null
    }

    /**
     * Creates the repository on demand and caches it until the next major change clears it.
     */
    private val storage: LandscapeRepository2
        get() = cachedStorage ?: LandscapeItemFactory.createItem("author").also { cachedStorage = it }

    /**
     * For example, if storage is ready and the location's landscape has a manifest, the result is
     * the full item; if storage is ready but there is no locationId or no manifest, it is an empty
     * stub; if storage is not ready, it is the fallback with add and restore shown.
     */
    override fun composeItemList(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val hasPermission = storage.isReady()
        print(TAG, "composeItemList: hasStoragePermissions=$hasPermission")

        val item = if (!hasPermission) createFallbackItem() else
            if (hasManifest(organizerParams.locationId)) createFullItem() else createEmptyItem()
        list.add(item)

        return list
    }

    fun removeLandscape(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        Analytics2.checkThread()
        // The position is captured before the task runs, so the remove event reports the index at
        // request time, or -1 if the item was not cached.
        val position = synchronized(landscapeItems) { landscapeItems.indexOf(landscapeItem) }
        val task = DeleteTask(landscapeItem)
        val onFinishSignal = task.onFinishSignal
        // The finish handler gets the task, the item and the captured position, so deleteLandscape
        // needs no further lookup.
        onFinishSignal.addFunctionDeferred { event -> deleteLandscape(task, landscapeItem, position, callback, event as TaskEvent)}
        task.start()
    }

    /**
     * The showWind block at the end overrides add, link and restore, whatever the earlier steps
     * set.
     */
    fun updateCategoryItem(categoryViewItem: CategoryViewItem) {
        categoryViewItem.enabled = true
        categoryViewItem.isStub = false
        // The copy is made under the lock, so the category holds a snapshot that later loads do
        // not change.
        categoryViewItem.items = synchronized(landscapeItems) { ArrayList(landscapeItems) }
        categoryViewItem.showLink = synchronized(landscapeItems) { landscapeItems.isNotEmpty() }
        categoryViewItem.showRestore = true
        categoryViewItem.showAdd = true
        if (organizerParams.showWind) {
            categoryViewItem.showRestore = false
            categoryViewItem.showAdd = false
            categoryViewItem.showLink = false
        }
        // Restore is hidden when SAF is not available but storage is ready.
        if (!StorageAccessHolder.isSafAvailable() && storage.isReady()) {
            categoryViewItem.showRestore = false
        }
        // Marks the cached item that matches the location as selected; other items keep their
        // current flag.
        organizerParams.locationId?.let {
            val item = synchronized(landscapeItems) { landscapeItems.firstOrNull { item -> item.landscapeId == it } }
            item?.isSelected = true
        }
        categoryViewItem.showAdd = true
        if (organizerParams.showWind) {
            categoryViewItem.showAdd = false
            categoryViewItem.showLink = false
            categoryViewItem.showRestore = false
        }
    }

    private fun createFullItem(): CategoryViewItem {
        val categoryItem = CategoryViewItem("author", LocaleManager.getString("My landscapes"))
        categoryItem.enabled = true
        categoryItem.showAdd = false
        categoryItem.showRestore = false
        categoryItem.showMore = false
        categoryItem.items = ArrayList()
        // Throws IllegalStateException if there is no locationId or no info for it;
        // composeItemList only gets here after hasManifest found both.
        val landscapeId = checkNotNull(organizerParams.locationId)
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        categoryItem.items.add(FileLandscapeRepository.createLandscapeItem(CATEGORY_AUTHOR, info))
        // Two placeholder stubs, keyed "0" and "1", follow the real item.
        val stubCount = 2
        for (i in 0 until stubCount) {
            categoryItem.items.add(createStub(CATEGORY_AUTHOR, "$i"))
        }
        return categoryItem
    }

    private fun deleteLandscape(task: DeleteTask, item: LandscapeViewItem, position: Int, callback: (Boolean) -> Unit, event: TaskEvent) {
        val ok = task.produceResult()
        print(TAG, "deleteLandscape: $item deleted ${ok}")
        // The cache and event change only on success; the callback is invoked with the result in
        // both cases.
        if (ok) {
            synchronized(landscapeItems) {
                landscapeItemsById.remove(item.landscapeId)
                landscapeItems.remove(item)
            }
            landscapeChangeEvent(LandscapeSelectionItem.removeEvent(position, item))
        }
        callback.invoke(ok)
    }

    fun canDelete(item: LandscapeViewItem): Boolean {
        return storage.canDelete(item)
    }

    private fun createFallbackItem(): CategoryViewItem {
        val categoryItem = CategoryViewItem(CATEGORY_AUTHOR, LocaleManager.getString("My landscapes"))
        categoryItem.enabled = true
        categoryItem.showAdd = true
        categoryItem.showRestore = true
        categoryItem.showMore = false
        categoryItem.showLink = false
        return categoryItem
    }

    private fun createEmptyItem(): CategoryViewItem {
        val categoryItem = CategoryViewItem(CATEGORY_AUTHOR, LocaleManager.getString("My landscapes"))
        categoryItem.isStub = true
        return categoryItem
    }

    /**
     * False for a null id, for a landscape the storage does not contain, or for missing info; true
     * only when the info has a manifest.
     */
    private fun hasManifest(landscapeId: String?): Boolean {
        if (landscapeId == null) return false
        if (!isAvailable(landscapeId)) return false
        return LandscapeInfoCollection.getOrNull(landscapeId)?.hasManifest ?: false
    }

    fun isAvailable(landscapeId: String): Boolean = storage.containsLandscape(landscapeId)

    fun findLandscape(landscapeId: String): LandscapeViewItem? {
        Analytics2.checkThread()
        val item = synchronized(landscapeItems) { landscapeItemsById[landscapeId] }
        return item
    }

    /**
     * Must run on a worker thread; it replaces the whole cache with the storage's current items.
     */
    fun loadLandscapes(): List<LandscapeViewItem> {
        Analytics2.assertWorkerThread()
        val t = Clock.now()

        val authorItems = ArrayList<LandscapeViewItem>()
        authorItems.addAll(storage.loadItems())
        authorItems.forEach { prepareItem(it) }
        Logger.setIntKey("authorLandscapesCount", authorItems.size)
        // Clearing and refilling happen in one locked block, so readers never see a half-built
        // cache.
        synchronized(landscapeItems) {
            landscapeItems.clear()
            landscapeItemsById.clear()
            authorItems.forEach { landscapeItemsById[it.landscapeId] = it }
            landscapeItems.addAll(authorItems)
        }
        print(TAG, "loadInfoAndViewItems: finished with ${authorItems.size} items in ${Clock.now() - t} ms")
        return authorItems
    }

    /***
     * Update the result of {@see #loadLandscapes}
     * Does not update LandscapeInfoCollection
     */
    fun updateLandscape(item: LandscapeViewItem) {
        Analytics2.checkThread()
        val index = synchronized(landscapeItems) { landscapeItems.indexOfFirst {it.landscapeId == item.landscapeId} }
        // Items that are no longer cached are ignored; the index is looked up again when the
        // async load completes.
        if (index < 0) return
        // The index is looked up again in the callback because the list may have changed while the
        // info was loading.
        storage.loadItemInfoAsync(item) { createdItem -> replaceLandscape(synchronized(landscapeItems) { landscapeItems.indexOfFirst {it.landscapeId == item.landscapeId} }, (createdItem as LandscapeViewItem)) }
    }

    private fun replaceLandscape(index: Int, item: LandscapeViewItem) {
        synchronized(landscapeItems) {
            // Drops the update if the item was removed (index -1) or if another landscape now sits
            // at that slot.
            if (index !in landscapeItems.indices || landscapeItems[index].landscapeId != item.landscapeId) return
            landscapeItems[index] = item
            prepareItem(item)
        }
        // The event is fired outside the lock, after the cache is updated.
        landscapeChangeEvent(LandscapeSelectionItem.updateEvent(index, item))
    }

    /**
     * showTitle is true only when the debug flag is on and the title is non-empty; the item is
     * also registered in the id map, so replaced items stay findable by id.
     */
    private fun prepareItem(item: LandscapeViewItem) {
        item.showComments = false
        item.supportsActionMode = !item.isStub
        item.showTitle = DebugFlags.showTitles && item.title.isNullOrEmpty().not()
        item.isSelected = item.landscapeId == organizerParams.locationId
        synchronized(landscapeItems) { landscapeItemsById[item.landscapeId] = item }
    }
}
