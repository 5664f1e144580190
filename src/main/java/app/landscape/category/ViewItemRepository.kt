/*
 * Builds and maintains the organizer's list of landscape categories by asking registered
 * providers, keyed by category id, to compose their entries in the sequence held in categoryOrder.
 * The result is published through categoryItemsState and indexed by id in the categories map. Item
 * changes from the native, author and recent providers arrive through connected listeners, update
 * stored items and are re-emitted on itemChanges, and finished showcase loads are merged into the
 * list. Stub categories are reloaded by tasks that load in doRun, patch the list in doFinish and
 * report through onCategoryStateChanged. Because both are lateinit, applyLandscapeOrganizerParams
 * must run before loadItems or any reload, and onCategoryStateChanged must be set before a reload
 * finishes.
 */
package app.landscape.category

import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.organizer.LandscapeCategoryState
import app.organizer.LandscapeSelectionItem
import app.organizer.LandscapeViewItem
import device.DeviceInfo
import landscape.comment.LocationParams
import app.analytics.Logger
import rs.core.event.FunctionSignal
import rs.core.event.ObservableValue
import rs.core.print
import rs.core.task.ScopedTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import runtime.Clock
import debug.DebugFlags
import ui.ViewState
import app.model.StoreConfig
import app.analytics.Analytics2
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Central repository managing landscape category loading and state.
 *
 * Orchestrates multiple [LandscapeCategoryProvider] implementations (native, recent, author,
 * random, near, showcase) to build and maintain a combined list of [CategoryViewItem] instances
 * for the landscape organizer UI.
 *
 * Also manages the "create landscape" and "current" specials that are synthesized locally.
 */
class ViewItemRepository(clientTag: String) {
    /**
     * Every print call in this class uses this tag, so its log lines carry the client tag that was
     * passed in.
     */
    private val logTag: String = "${clientTag}::ViewItemRepository"

    /** Emits landscape item changes. */
    @JvmField
    var itemChanges: FunctionSignal = FunctionSignal()

    /** Called when a category changes its state. */
    lateinit var onCategoryStateChanged: (LandscapeCategoryState) -> Unit

    /** The combined list of all category items displayed by the organizer. */
    val categoryItemsState: ObservableValue<MutableList<CategoryViewItem>?> = ObservableValue<MutableList<CategoryViewItem>?>(null)

    /** The category list, as the category screens name it. */
    val categoryItems: ObservableValue<MutableList<CategoryViewItem>?>
        get() = categoryItemsState

    /**
     * The lateinit property already generates a JVM setter with this name, so the explicit
     * function needs a different JVM name to avoid a signature clash.
     */
    @JvmName("connectCategoryStateChanged")
    fun setOnCategoryStateChanged(callback: (LandscapeCategoryState) -> Unit) {
        onCategoryStateChanged = callback
    }
    /**
     * Listeners are kept in fields so that the same function instances can later be passed to
     * disconnectFunction in dispose4. checkNotNull makes a null emission throw
     * IllegalStateException before it reaches a handler.
     */
    private val showcaseListener: (ViewState?) -> Unit = { given -> onShowcaseLoaded(checkNotNull(given)) }
    private val authorListener: (LandscapeSelectionItem?) -> Unit = { given -> handleAuthorItemChange(checkNotNull(given)) }
    private val recentListener: (LandscapeSelectionItem?) -> Unit = { given -> handleRecentItemChange(checkNotNull(given)) }
    private val nativeListener: (LandscapeSelectionItem?) -> Unit = { given -> handleNativeItemChange(checkNotNull(given)) }
    /**
     * Keyed by categoryId, so a later put for the same id replaces the entry. loadItems skips
     * banner ids, but mergeItems stores every category it receives.
     */
    val categories: MutableMap<String, CategoryViewItem> = HashMap<String, CategoryViewItem>()
    /**
     * Every provider is stored here, even those left out of categoryOrder. Values are cast to
     * concrete repository types at each use, so registering a different type under a known key
     * would make that cast throw.
     */
    private val providers: MutableMap<String, LandscapeCategoryProvider?> = HashMap<String, LandscapeCategoryProvider?>()
    /**
     * Ids in the order that loadItems asks providers and that sortCategories ranks entries. It
     * also holds "create_landscape", which has no provider and is synthesized locally.
     */
    private val categoryOrder: MutableList<String> = ArrayList<String>()
    private lateinit var landscapeOrganizerParams: LocationParams
    /**
     * Lazy, so each synthesized item is built once and the same instance is reused by every
     * loadItems call.
     */
    private val createLandscapeLazy = lazy { buildCreateLandscapeItem() }
    private val currentItemLazy = lazy { buildCurrentItem() }

    /**
     * Registration order fixes categoryOrder. In full mode with the store enabled it is native,
     * create_landscape, random, near, author, recent, showcaseRepo. In reduced mode it is only
     * native, near, showcaseRepo.
     */
    init {
        Analytics2.assertThread()
        DeviceInfo.isReducedMode()

        val nativeProvider: NativeLandscapeRepository = NativeLandscapeRepository()
        registerProvider("native", nativeProvider, true)
        // handleNativeItemChange forwards native changes to itemChanges unchanged.
        nativeProvider.itemsChanged.connectFunction(nativeListener)

        if (!DeviceInfo.isReducedMode() && StoreConfig.isEnabled()) {
            categoryOrder.add("create_landscape")
        }

        registerProvider("random", RandomLandscapeRepository(), !DeviceInfo.isReducedMode())
        registerProvider("near", LocationLandscapeRepository(), true)

        // The author and recent repositories are referenced without a constructor call, so these
        // listeners attach to shared objects, and dispose4 disconnects them.
        val authorProvider: AuthorLandscapeRepository = AuthorLandscapeRepository
        registerProvider("author", authorProvider, !DeviceInfo.isReducedMode() && StoreConfig.isEnabled())
        authorProvider.landscapeChangeEvent.connectFunction(authorListener)

        val recentProvider: ImportedLandscapeRepository = ImportedLandscapeRepository
        registerProvider("recent", recentProvider, !DeviceInfo.isReducedMode() && StoreConfig.isEnabled())
        recentProvider.recentChangeEvent.connectFunction(recentListener)

        val showcaseProvider: ShowcaseViewItemRepository = ShowcaseViewItemRepository()
        registerProvider("showcaseRepo", showcaseProvider, true)
        // onShowcaseLoaded ignores states that are still loading and merges the finished ones.
        showcaseProvider.getLoadState().connectFunction(showcaseListener)
    }

    private fun getProvider(category: String): LandscapeCategoryProvider? {
        return providers.get(category)
    }

    /**
     * Merges [newCategories] into the current [categoryItemsState], keeping the old
     * non-server categories except banners while replacing server categories.
     */
    private fun mergeItems(newCategories: List<CategoryViewItem>) {
        // Example: an old list of [native, server A, banner] merged with new [server B] becomes
        // [native, server B]. Server A stays in the categories map unless server B has the same
        // id.
        val oldItems: List<CategoryViewItem> = this.categoryItemsState.value ?: emptyList()

        // The extra capacity is only a sizing hint and does not limit the list.
        val merged: MutableList<CategoryViewItem> = ArrayList<CategoryViewItem>(newCategories.size + 5)
        for (old in oldItems) {
            if (old.isServerCategory || "banner" == old.categoryId) continue

            merged.add(old)
        }

        for (cat in newCategories) {
            this.categories.put(cat.categoryId, cat)
            merged.add(cat)
        }
        this.categoryItemsState.value = merged
    }

    /**
     * Locks on this repository instance only for this read of the map.
     */
    @Synchronized
    fun getCategory(category: String): CategoryViewItem? {
        return this.categories.get(category)
    }

    /**
     * Author and recent changes take the same path: first mirror the change into the native
     * category, then update the stored category and emit.
     */
    private fun handleAuthorItemChange(selectionItem: LandscapeSelectionItem) {
        updateNativeItem(selectionItem)
        updateItemInCategory(selectionItem)
    }

    private fun handleRecentItemChange(selectionItem: LandscapeSelectionItem) {
        updateNativeItem(selectionItem)
        updateItemInCategory(selectionItem)
    }

    private fun handleNativeItemChange(selectionItem: LandscapeSelectionItem) {
        itemChanges.emit(selectionItem)
    }

    /**
     * Sorts categories by their position in [categoryOrder],
     * placing categories missing from that order after the ordered ones.
     */
    private fun sortCategories(categories: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        // Sorting a copy leaves the caller's list untouched. sortWith is stable, so unlisted
        // categories, which compare equal, keep their relative order.
        val sorted: MutableList<CategoryViewItem> = categories.toMutableList()
        sorted.sortWith(Comparator { cat1: CategoryViewItem, cat2: CategoryViewItem ->
            compareCategories(cat1, cat2)
        })
        return sorted
    }

    private fun compareCategories(cat1: CategoryViewItem, cat2: CategoryViewItem): Int {
        // indexOf gives -1 for an id that is not in categoryOrder, so the flags below are true
        // only for listed ids.
        val priority1: Int = categoryOrder.indexOf(cat1.categoryId)
        val isServer1: Boolean = priority1 >= 0
        val priority2: Int = categoryOrder.indexOf(cat2.categoryId)
        val isServer2: Boolean = priority2 >= 0

        // Orders by position in categoryOrder when both ids are listed; e.g. "native" at 0 and
        // "near" at 2 gives -2. An unlisted first id returns 1 against a listed one and 0 against
        // another unlisted one, so unlisted ids end up after all listed ones.
        if (isServer1 && isServer2) {
            return categoryOrder.indexOf(cat1.categoryId) - categoryOrder.indexOf(cat2.categoryId)
        } else if (!isServer1) {
            return if (isServer2) 1 else 0
        } else {
            return -1
        }
    }

    /**
     * A missing category throws at check in debug builds. Otherwise the exception is logged and
     * null returned, so the caller gets no task.
     */
    private fun startReloadTask(categoryId: String): Task2? {
        val existing = getCategory(categoryId)
        if (DebugFlags.isDebug) {
            check(existing != null) { "Category item missing" }
        }
        if (existing == null) {
            Logger.recordException(IllegalStateException("Category item missing"))
            return null
        }
        // doRun loads the items and builds a state. doFinish applies the result only when doRun
        // produced that state.
        val result: Task2 = object : ScopedTask(Clock.taskContext()) {
            private var categoryState: LandscapeCategoryState? = null

            override fun doRun() {
                print(logTag, "startReloadTask: doRun")
                val items = loadCategoryItems(categoryId)
                // A null list means an unsupported category. categoryState then stays null, and
                // doFinish returns without changing anything.
                if (items == null) return

                print(
                    logTag,
                    "startReloadTask: ${items.size} items loaded in category $categoryId"
                )
                val state: LandscapeCategoryState = LandscapeCategoryState(categoryId)
                // For categories other than author, expanded is true exactly when the load
                // returned nothing. Author keeps whatever expanded value a new state starts with.
                // Example: recent with 0 items gives expanded true, selected untouched; recent
                // with 3 items gives expanded false, selected true.
                if (existing.categoryId != "author") {
                    state.expanded = items.isEmpty()
                }
                if (!state.expanded) {
                    state.selected = true
                }
                // Only the size of the loaded list is used here; doFinish refills the copy through
                // updateCategoryViewItem.
                this.categoryState = state
            }

            override fun doFinish(event: TaskEvent) {
                val state = this.categoryState
                if (state == null) return

                val item = existing
                // The stored instance is marked non-stub. Its copy has its items cleared and is
                // then refilled by the category's provider.
                item.isStub = false
                val updated = item.copy()
                updated.items.clear()
                updateCategoryViewItem(updated)

                this@ViewItemRepository.categories.put(categoryId, updated)
                // showMore is true for more than two items. Example: 3 items gives true, 2 gives
                // false.
                updated.showMore = updated.items.size > 2
                val list = categoryItemsState.value
                if (list == null) return

                // When not expanded, the copy replaces the entry with the same id in place. When
                // expanded, the category leaves the map and the original instance leaves the list.
                // The list is changed in place, not reassigned.
                if (!state.expanded) {
                    val index = list.indexOfFirst { it.categoryId == categoryId }
                    if (index != -1) {
                        list.set(index, updated)
                    }
                } else {
                    this@ViewItemRepository.categories.remove(categoryId)
                    list.remove(item)
                }

                onCategoryStateChanged.invoke(state)
            }
        }
        result.start()
        return result
    }

    /**
     * Refreshes [item] through its category's provider.
     * For "recent", also marks the item of the current location as selected.
     */
    private fun updateCategoryViewItem(item: CategoryViewItem) {
        Analytics2.assertThread()

        print(logTag, "updateCategoryViewItem: ${item.categoryId}")
        when (item.categoryId) {
            "author" -> {
                val provider = getProvider("author") as AuthorLandscapeRepository?
                provider?.updateCategoryItem(item)
            }

            "recent" -> {
                // Recent is always in providers, even in reduced mode, so this check holds
                // whenever init has run.
                val repo = checkNotNull(
                    getProvider("recent") as ImportedLandscapeRepository?
                )
                // With no recent items, the item keeps the empty list it was given.
                if (repo.recentItems.isEmpty()) return

                repo.updateCategoryItem(item)

                // Reading landscapeOrganizerParams throws if applyLandscapeOrganizerParams has not
                // run. Only the first item matching the current location is marked selected.
                val locationId = landscapeOrganizerParams.locationId
                if (locationId == null) return

                val match = item.items.firstOrNull { it.landscapeId == locationId }
                match?.isSelected = true
            }

            else -> {
                // Other categories are only logged, and the item is left as it was passed.
                Logger.recordException(Exception("reloadCategoryItems NOT implemented for ${item.categoryId}"))
            }
        }
    }

    /**
     * Emits a change for the item of the native category that has the same [LandscapeViewItem.landscapeId]
     * and is updating.
     */
    private fun updateNativeItem(selectionItem: LandscapeSelectionItem) {
        // Only native items flagged isUpdating match. Example: an author change for id X, while
        // native holds X updating at index 4, emits (4, the native item, the original changed and
        // removed flags).
        val item = selectionItem.item
        val nativeCategory = categories.get("native")
        if (nativeCategory == null) return

        val index = nativeCategory.items.indexOfFirst {
            it.isUpdating && it.landscapeId == item.landscapeId
        }
        if (index == -1) return

        val updated = nativeCategory.items[index]
        val updatedSelectionItem = LandscapeSelectionItem(index, updated, selectionItem.changed, selectionItem.removed)
        itemChanges.emit(updatedSelectionItem)
    }

    /**
     * Replaces or removes the item inside its stored category, then emits the change signal.
     */
    private fun updateItemInCategory(selectionItem: LandscapeSelectionItem) {
        // changed wins over removed. With neither flag set, nothing stored changes, but the signal
        // is still emitted. A missing category or item is skipped without error.
        val replace = selectionItem.changed
        if (replace) {
            val category = categories.get(selectionItem.category)
            if (category != null) {
                val index =
                    category.items.indexOfFirst { it.landscapeId == selectionItem.item.landscapeId }
                if (index != -1) {
                    category.items[index] = selectionItem.item
                }
            }
        } else if (selectionItem.removed) {
            val category = categories.get(selectionItem.category)
            if (category != null) {
                val index =
                    category.items.indexOfFirst { it.landscapeId == selectionItem.item.landscapeId }
                if (index != -1) {
                    category.items.removeAt(index)
                }
            }
        }
        itemChanges.emit(selectionItem)
    }

    /** Registers [provider] for [category]; ordered providers take part in [loadItems]. */
    private fun registerProvider(category: String, provider: LandscapeCategoryProvider, isOrdered: Boolean) {
        // A second registration for the same category replaces the provider, and with isOrdered it
        // adds the id to categoryOrder again.
        providers.put(category, provider)
        if (isOrdered) {
            categoryOrder.add(category)
        }
    }

    private fun buildCreateLandscapeItem(): CategoryViewItem {
        return CategoryViewItem("create_landscape", LocaleManager.getString("Create landscape from your photo"))
    }

    /**
     * The thumbnail is resolved from the short id parsed out of the landscape id, and the title is
     * hidden.
     */
    private fun buildRandomItem(landscapeId: String): LandscapeViewItem {
        val item = LandscapeViewItem("random", landscapeId)
        val shortId = LandscapeServer.parseShortId(landscapeId)
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
        item.showTitle = false
        item.shortId = shortId
        return item
    }

    private fun buildCurrentItem(): CategoryViewItem {
        return CategoryViewItem("current", "")
    }

    /**
     * Returns the first item in list order whose id matches and that satisfies condition.
     */
    private fun findItem(items: MutableList<LandscapeViewItem>, landscapeId: String, condition: (LandscapeViewItem) -> Boolean): LandscapeViewItem? {
        for (item in items) {
            if (item.landscapeId == landscapeId && condition.invoke(item)) return item
        }
        return null
    }

    /** Returns the [LandscapeViewItem] for [landscapeId] inside [category], or `null`. */
    fun findItemInCategory(category: String, landscapeId: String): LandscapeViewItem? {
        // Author is answered by its provider rather than by the stored category item.
        if (category == "author") {
            val provider = getProvider("author") as AuthorLandscapeRepository?
            return provider?.findLandscape(landscapeId)
        } else {
            val cat = categories.get(category)
            if (cat == null) return null

            return cat.items.firstOrNull { it.landscapeId == landscapeId }
        }
    }

    /** Searches all categories for an item matching [landscapeId] and [condition]. */
    fun findItemWhere(landscapeId: String, condition: (LandscapeViewItem) -> Boolean): LandscapeViewItem? {
        // Throws if no list has been published yet. Categories are searched in list order, and the
        // first match wins.
        val items = checkNotNull(categoryItemsState.value)
        var i = 0
        val n = items.size
        while (i < n) {
            val item = findItem(items[i].items, landscapeId, condition)
            if (item != null) {
                return item
            }
            i++
        }
        return null
    }

    /**
     * Loads category items from the appropriate provider.
     * Only "author" and "recent" are supported.
     */
    private fun loadCategoryItems(categoryId: String): MutableList<LandscapeViewItem>? {
        // Provider results are copied into new mutable lists.
        print(logTag, "loadCategoryItems: $categoryId")
        if (categoryId == "author") {
            val provider = checkNotNull(getProvider("author") as AuthorLandscapeRepository?)
            return provider.loadLandscapes().toMutableList()
        } else if (categoryId == "recent") {
            val provider = checkNotNull(getProvider("recent") as ImportedLandscapeRepository?)
            return provider.loadRecentLandscapes().toMutableList()
        } else {
            Logger.recordException(Exception("loadCategoryItems NOT implemented for $categoryId"))
            return null
        }
    }

    /**
     * showcaseRepo is always registered in init, so this fails only for a repository that was
     * never constructed normally.
     */
    fun getShowcaseRepo(): ShowcaseViewItemRepository {
        return checkNotNull(getProvider("showcaseRepo") as ShowcaseViewItemRepository?)
    }

    fun isShowcaseReady(): Boolean {
        val provider = getProvider("showcaseRepo") as ShowcaseViewItemRepository?
        val state = provider?.getLoadState()?.value
        return state != null && state.isLoading
    }

    /** Passes [item] to the provider of its category; only "author" and "recent" are supported. */
    fun removeItem(item: LandscapeViewItem) {
        // Items of any other category throw IllegalStateException.
        if (item.category == "author") {
            (getProvider("author") as AuthorLandscapeRepository?)?.updateLandscape(item)
        } else if (item.category == "recent") {
            (getProvider("recent") as ImportedLandscapeRepository?)?.updateLandscape(item)
        } else {
            throw IllegalStateException("Not supported")
        }
    }

    /**
     * Each provider receives the list built so far and returns the next one, which is copied into
     * a fresh ArrayList. This lets a provider append, insert or reorder entries. Ids without a
     * provider are synthesized only when showWind is false, and "current" only if its id is in
     * categoryOrder.
     */
    fun loadItems() {
        Analytics2.assertThread()

        val t0: Long = Clock.currentTimeMillis()
        var categories: MutableList<CategoryViewItem> =
            ArrayList<CategoryViewItem>()
        val n = this.categoryOrder.size
        var i = 0
        while (i < n) {
            val categoryId = this.categoryOrder.get(i)
            val provider = getProvider(categoryId)
            if (provider != null) {
                categories = ArrayList<CategoryViewItem>(provider.composeItemList(categories))
            }
            // Reading showWind requires applyLandscapeOrganizerParams to have run first.
            if (provider == null && !landscapeOrganizerParams.showWind) {
                if (categoryId == "create_landscape") {
                    categories.add(createLandscapeLazy.value)
                } else if (categoryId == "current") {
                    categories.add(currentItemLazy.value)
                }
            }
            i++
        }

        // A category is reloaded when it is a stub, or when it is author and holds any stub item.
        // reloadCategory runs before the new list is published below, so its check of
        // categoryItemsState.value sees the previous list, which is null on the first load.
        for (c in categories) {
            if ("banner" != c.categoryId) {
                this.categories.put(c.categoryId, c)
            }
            if (c.isStub || (c.categoryId == "author" && c.items.any { it.isStub })) {
                reloadCategory(c.categoryId)
            }
        }

        print(logTag, "loadItems: finished in ${Clock.currentTimeMillis() - t0} ms")
        this.categoryItemsState.value = categories
    }

    /** Called when landscapes are deleted from a category; triggers a reload of the category. */
    fun onLandscapesDeleted(
        category: String,
        items: MutableList<LandscapeViewItem?>
    ) {
        // The deleted items are only counted for the log, and the whole category is reloaded.
        print(logTag, "onLandscapesDeletedFromCategory: cat=$category, count=${items.size}")
        reloadCategory(category)
    }

    /**
     * Random is refreshed at once and returns no task. For a missing recent category,
     * ensureRecentCategory creates it, but category was read earlier and stays null here.
     * startReloadTask then finds the new entry, except in reduced mode, where it was never stored
     * and the task is not started.
     */
    fun reloadCategory(categoryId: String): Task2? {
        print(logTag, "reloadCategoryItems: $categoryId")

        Analytics2.assertThread()

        if ("random" == categoryId) {
            reloadRandomCategory()
            return null
        }

        val category = getCategory(categoryId)

        if (category == null && "recent" == categoryId) {
            ensureRecentCategory()
        }

        // An existing empty category is marked stub, and the current list is assigned back through
        // the observable setter after the flag changes.
        if (category != null && category.items.isEmpty() && this.categoryItemsState.value != null) {
            category.isStub = true
            val updated = this.categoryItemsState.value
            this.categoryItemsState.value = updated
        }

        return startReloadTask(categoryId)
    }

    /** Applies [params] to all active providers and updates their enabled/filter flags. */
    fun applyLandscapeOrganizerParams(params: LocationParams) {
        // Stored first, because later loads, reloads and updates read this field.
        this.landscapeOrganizerParams = params

        val nativeProvider = getProvider("native") as NativeLandscapeRepository?
        nativeProvider?.applyParams(this.landscapeOrganizerParams)

        val authorProvider = getProvider("author") as AuthorLandscapeRepository?
        authorProvider?.organizerParams = this.landscapeOrganizerParams

        val recentProvider = getProvider("recent") as ImportedLandscapeRepository?
        recentProvider?.organizerParams = this.landscapeOrganizerParams

        val randomProvider = getProvider("random") as RandomLandscapeRepository?
        randomProvider?.enabled = "#random" == landscapeOrganizerParams.sourceUrl

        val nearProvider = getProvider("near") as LocationLandscapeRepository?
        if (nearProvider != null) {
            // near is always registered, so params without a location make this check throw.
            val locationInfo = checkNotNull(landscapeOrganizerParams.getLocation())
            nearProvider.setLocationInfo(locationInfo)
        }
    }

    /**
     * Passes the showcase item with [landscapeId] inside [category] to the showcase provider.
     */
    fun selectShowcaseItem(category: String, landscapeId: String) {
        // Returns without action when the showcase has no data, or when the category or the item
        // is not found.
        val provider = getProvider("showcaseRepo")
        if (provider is ShowcaseViewItemRepository) {
            val items: List<CategoryViewItem>? = provider.getLoadState().value.getData()
            if (items == null) return

            val categoryItem = items.firstOrNull { it.categoryId == category }
            if (categoryItem == null) return

            val item = categoryItem.items.firstOrNull { it.landscapeId == landscapeId }
            if (item == null) return

            provider.refreshItemFlags(item)
        }
    }

    /** Asks the "author" or "recent" provider about [item]; `false` for other categories. */
    fun addItem(item: LandscapeViewItem): Boolean {
        val info = item.info
        // item.info must be non-null, or checkNotNull throws before any provider is asked.
        checkNotNull(info).getLocalPath()
        if (item.category == "author") {
            val provider = providers.get("author")
            if (provider is AuthorLandscapeRepository) {
                return provider.canDelete(item)
            }
        }
        if (item.category == "recent") {
            val provider = providers.get("recent")
            if (provider is ImportedLandscapeRepository) {
                return provider.canDelete(item)
            }
        }
        return false
    }

    /** Finds which category contains the landscape with [landscapeId]. */
    fun findCategoryOf(landscapeId: String): String? {
        // Author is checked before recent, so an id available in both reports "author".
        val authorRepo = getProvider("author") as AuthorLandscapeRepository?
        if (authorRepo != null && authorRepo.isAvailable(landscapeId)) {
            return "author"
        }
        val recentRepo = getProvider("recent") as ImportedLandscapeRepository?
        if (recentRepo != null && recentRepo.isAvailable(landscapeId)) {
            return "recent"
        }
        print(logTag, "Could not find category for " + landscapeId)
        return null
    }

    fun dispose4() {
        // The showcase listener is disconnected before the provider is released. The author and
        // recent listeners are disconnected from their shared objects.
        val showcaseProvider = getProvider("showcaseRepo") as ShowcaseViewItemRepository?
        run { showcaseProvider?.getLoadState()?.disconnectFunction(showcaseListener) }
        showcaseProvider?.release()

        val authorProvider = getProvider("author") as AuthorLandscapeRepository?
        run { authorProvider?.landscapeChangeEvent?.disconnectFunction(authorListener) }

        val recentProvider = getProvider("recent") as ImportedLandscapeRepository?
        run { recentProvider?.recentChangeEvent?.disconnectFunction(recentListener) }

        val nativeProvider = getProvider("native") as NativeLandscapeRepository?
        nativeProvider?.release()

        // clear3 is applied to both outgoing observables after the providers are handled.
        itemChanges.clear3()
        categoryItemsState.clear3()
    }

    fun getRandomItem(): LandscapeViewItem? {
        // Throws if random is missing from providers. Returns null when the provider picks no id,
        // and otherwise a newly built view item.
        val provider = checkNotNull(getProvider("random") as RandomLandscapeRepository?)
        val randomId = provider.pickLandscapeId()
        if (randomId == null) {
            return null
        }
        return buildRandomItem(randomId)
    }

    /** Refreshes the random category and reports a state change when its first thumbnail changed. */
    private fun reloadRandomCategory() {
        // Requires a stored random category with at least one item, or checkNotNull or the index
        // access throws.
        val category = checkNotNull(categories.get("random"))
        val url = category.items[0].thumbnailUrl
        val randomProvider = checkNotNull(getProvider("random") as RandomLandscapeRepository?)
        randomProvider.refreshThumbnail(category)
        val newUrl = category.items[0].thumbnailUrl
        // If the first thumbnail is unchanged after the refresh, no state change is reported.
        if (newUrl == url) return

        val state: LandscapeCategoryState = LandscapeCategoryState("random")
        state.selected = true
        onCategoryStateChanged.invoke(state)
    }

    /** Creates the stub recent category if it doesn't exist yet. */
    private fun ensureRecentCategory() {
        // In reduced mode the category is built but neither stored nor published, so nothing
        // changes.
        val recentCategory = getCategory("recent")
        if (recentCategory != null) return

        val category: CategoryViewItem = CategoryViewItem("recent", LocaleManager.getString("Recent"))
        category.items.clear()
        if (!DeviceInfo.isReducedMode()) {
            category.isStub = true
        }

        if (!DeviceInfo.isReducedMode()) {
            this.categories.put(category.categoryId, category)
            val list = this.categoryItemsState.value
            list?.add(category)
            // Requires a published list, or checkNotNull throws. The new entry is appended and
            // then moved into place by categoryOrder.
            this.categoryItemsState.value = sortCategories(checkNotNull(list))
        }
    }

    /** Called when the showcase provider emits new data; merges it into the category list. */
    private fun onShowcaseLoaded(state: ViewState) {
        // Loading states are ignored. An empty result is skipped once a list exists, so it cannot
        // strip server categories. With no list yet, an empty result publishes an empty list.
        if (state.isLoading) return

        val categories: List<CategoryViewItem> = state.getData() ?: emptyList()
        if (categories.isEmpty() && this.categoryItemsState.value != null) return

        mergeItems(categories)
    }
}
