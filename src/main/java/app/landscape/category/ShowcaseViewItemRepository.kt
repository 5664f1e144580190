/*
 * Turns the server showcase model into organizer categories and publishes them through an
 * observable ViewState. loadMore drives the load: it marks the state as loading, then waits for a
 * showcase load that is already running, or prepares results from an already loaded model and then
 * requests a fresh load, or first reads the showcase database. Each path ends in a prepare task.
 * The task builds and sorts the categories on a worker thread, then filters and flags their items
 * on the main thread before it publishes success. composeItemList returns the published categories
 * or starts a load when the state is idle, and a license change to or from unlimited triggers a
 * reload.
 */
package app.landscape.category

import app.locale.LocaleManager
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem
import runtime.Clock
import app.model.StoreConfig
import ui.ViewState
import app.analytics.Logger
import rs.core.debug
import rs.core.print
import rs.core.event.ObservableValue
import rs.core.task.ResultTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.analytics.Analytics2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.options.DebugOptions

private const val TAG = "LandscapeOrganizer::ShowcaseViewItemRepository"

class ShowcaseViewItemRepository : LandscapeCategoryProvider {
    /**
     * Idle until the first loadMore. While it is loading, loadMore cannot start again. Success
     * carries the category list read by composeItemList, and error is set when a load finishes
     * without a loaded model.
     */
    private val loadState: ObservableValue<ViewState> = ObservableValue(ViewState.idle())
    /**
     * Cached license state: createCategory uses it to clear isPremium, and handleLicenseChange
     * reloads only when it flips.
     */
    private var unlimited = YoModel.licenseManager.isUnlimited
    private val licenseListener: () -> Unit = { handleLicenseChange() }
    private var cachedItems: List<CategoryViewItem> = ArrayList()

    init {
        // The listener is disconnected only in release, so release must be called when the
        // repository is no longer used.
        YoModel.licenseManager.onChange.addAction(licenseListener)
    }

    private fun createPrepareResultsTask(): Task2 {
        val model = YoModel.showcaseRepo.showcaseModel
        return object : ResultTask<MutableList<CategoryViewItem>>() {
            /**
             * Filled in doRun and handed to doFinish through produceResult; it is cleared first so
             * that a rerun does not append to an old result.
             */
            private val result = ArrayList<CategoryViewItem>()

            override fun doRun() {
                result.clear()
                result.addAll(prepareResults(model))
            }

            override fun produceResult(): MutableList<CategoryViewItem> {
                return result
            }

            /**
             * This is the main-thread half of the task: updateCategoryLandscapes asserts the main
             * thread, while prepareResults in doRun asserts a worker thread.
             */
            override fun doFinish(e: TaskEvent) {
                val resultList = updateCategoryLandscapes(produceResult())
                val logMessage: String = "createPrepareResultsTask: finished. Item count ${resultList.size}"
                print(TAG, logMessage)
                cachedItems = resultList
                loadState.value = ViewState.success(resultList)
            }
        }
    }

    private fun prepareResults(model: ShowcaseModel): List<CategoryViewItem> {
        Analytics2.assertWorkerThread()
        print(TAG, "prepareResults")
        val startTime = Clock.now()
        val itemList = ArrayList<CategoryViewItem>(model.groups.size)
        for (i in model.groups.indices) {
            val group = model.groups[i]
            val item = createCategory(group)
            itemList.add(item)
        }
        // A snapshot of the original group order, used as the tie-breaker because itemList itself
        // is reordered during the sort.
        val schedule = itemList.toList()
        // New categories come first and the rest keep their group order; for example, groups A,
        // B(new), C, D(new) become B, D, A, C.
        itemList.sortWith { a, b ->
            val aIsNew = a.isNew;
            val bIsNew = b.isNew
            if (aIsNew && !bIsNew) {
                -1
            } else if (!aIsNew && bIsNew) {
                1
            } else {
                schedule.indexOf(a) - schedule.indexOf(b)
            }
        }
        val duration = Clock.now() - startTime
        debug(TAG, "prepareResults: finished in $duration ms")
        return itemList
    }

    private fun updateCategoryLandscapes(resultList: List<CategoryViewItem>): List<CategoryViewItem> {
        Analytics2.assertMainThread()
        // Each flag limits logging to the first missing LandscapeInfo and the first missing
        // serverInfo in a call, so a bad batch is reported once for each kind.
        var assertL = false
        var assertS = false
        val startTime = Clock.now()
        for (category in resultList) {
            val list = category.items
            val newList = ArrayList<LandscapeViewItem>()
            for (viewItem in list) {
                val info: LandscapeInfo? = LandscapeInfoCollection.getOrNull(viewItem.landscapeId)
                var isOk = true
                if (info == null) {
                    if (!assertL) {
                        assertL = true
                        val missing: String = viewItem.landscapeId
                        Logger.logException(RuntimeException("LandscapeInfo missing for $missing"))
                    }
                    isOk = false
                } else {
                    if (info.serverInfo == null) {
                        if (!assertS) {
                            assertS = true
                            val missing: String = viewItem.landscapeId
                            Logger.logException(RuntimeException("ServerInfo missing for $missing"))
                        }
                        isOk = false;
                    } else {
                        // An item can be new only inside a category that is not new itself, and
                        // only if its info timestamp lies within the 14-day window; then
                        // info.isNew decides. For example, an item added 3 days ago in an old
                        // category shows as new only if info.isNew is true.
                        val isNew = !category.isNew && (Clock.now() - info.timestamp) < getRecentThresholdMs()
                        viewItem.isNew = isNew
                        if (isNew) {
                            viewItem.isNew = info.isNew
                        }
                        updateLandscapeFlags(viewItem)
                    }
                }
                if (isOk) {
                    newList.add(viewItem)
                }
            }

            // Items that lack info or serverInfo are dropped, but the category stays even if it
            // ends up empty.
            category.items = newList.toMutableList()
        }
        val duration = Clock.now() - startTime
        debug(TAG, "updateCategoryLandscapes: finished in $duration ms")
        return resultList
    }

    private fun updateLandscapeFlags(viewItem: LandscapeViewItem) {
        // Needs info that has serverInfo, or checkNotNull throws; updateCategoryLandscapes checks
        // both before it calls this.
        val info: LandscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(viewItem.landscapeId))
        val serverInfo = checkNotNull(info.serverInfo)
        // isPremium starts false, so licenses that are not free never show a lock. With a free
        // license, a server-premium item is locked unless locking is disabled, and a trial-mode
        // item shows as isDownloaded instead of premium. isDownloaded is left unchanged when the
        // item is not premium.
        viewItem.isPremium = false
        val isLandscapesLockingDisabled = DebugOptions.isLandscapesLockingDisabled
        if (YoModel.licenseManager.isFree) {
            viewItem.isPremium = serverInfo.isPremium && !isLandscapesLockingDisabled
            if (viewItem.isPremium) {
                viewItem.isDownloaded = info.isTrialMode
                viewItem.isPremium = !viewItem.isDownloaded
            }
        }
    }

    private fun createCategory(groupModel: GroupModel): CategoryViewItem {
        // The numeric groupId becomes the category id string, and markGroupSeen parses it back
        // with toLong.
        val groupId = groupModel.groupId.toString()

        val serverModel = groupModel.serverModel
        val localModel = groupModel.localModel

        val category = CategoryViewItem(groupId, LocaleManager.getString(serverModel.name))
        category.isServerCategory = true
        category.isPremium = serverModel.isPremium

        val age = Clock.now() - localModel.timestamp
        // A category is new only if its local record says so and its timestamp is less than 14
        // days old; age is stored only in that case.
        val isNew = age < getRecentThresholdMs() && localModel.isNew

        category.isNew = isNew
        if (isNew) {
            category.age = age
        }
        val items = ArrayList<LandscapeViewItem>()
        val isLandscapesLockingDisabled = DebugOptions.isLandscapesLockingDisabled
        for (i in 0 until serverModel.landscapes.size) {
            val landscapeModel = serverModel.landscapes[i]
            val item: LandscapeViewItem = ShowcaseItemFactory.createViewItem(groupId, landscapeModel)
            // Every item's isPremium is cleared when locking is disabled or when the license was
            // unlimited at the last check.
            if (isLandscapesLockingDisabled || unlimited) {
                item.isPremium = false
            }
            items.add(item)
        }
        category.items = items
        // Only group "13" gets a link, and only when the store is not limited.
        category.showLink = groupId == "13" && !StoreConfig.isStoreLimited()
        return category
    }

    /**
     * Shared by the category and item newness checks; the value is 1,209,600,000 ms.
     */
    private fun getRecentThresholdMs(): Long {
        // 14 days
        return 14 * 24 * 60 * 60 * 1000L
    }

    /**
     * The item's landscape info must exist and have serverInfo, or checkNotNull throws.
     */
    fun refreshItemFlags(item: LandscapeViewItem) {
        updateLandscapeFlags(item)
    }

    fun markGroupSeen(item: CategoryViewItem) {
        Analytics2.assertMainThread()
        val groupId = item.categoryId
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        try {
            // Non-numeric ids, such as "native" or "random", throw here and are caught below, so
            // nothing is written for them.
            val groupId1 = groupId.toLong()
            val groupModel = showcaseModel.groups.firstOrNull { it.groupId == groupId1 }
            if (groupModel == null) return
            // Copies the item's current isNew, marks the group as notified and saves it
            // asynchronously; an unknown group id is ignored.
            groupModel.localModel.isNew = item.isNew
            groupModel.localModel.isNotified = true
            YoModel.showcaseRepo.writeGroupAsync(groupModel)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    override fun composeItemList(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val logMessage: String = "composeItemList"
        print(TAG, logMessage)
        val currentState = loadState.value
        // Only success adds categories. Loading and error add nothing, and only idle starts a
        // load, so an error state is not retried from here.
        if (currentState.isSuccess) {
            currentState.getData<List<CategoryViewItem>>()?.let {
                for (item in it) {
                    list.add(item)
                }
            }
        } else if (currentState.isIdle) {
            loadMore()
        }
        return list
    }

    fun release() {
        YoModel.licenseManager.onChange.disconnectAction(licenseListener)
        loadState.clear3()
    }

    fun getLoadState(): ObservableValue<ViewState> {
        return loadState
    }

    private fun handleLicenseChange() {
        print(TAG, "onLicenseChange")
        val isUnlimited: Boolean = YoModel.licenseManager.isUnlimited
        if (isUnlimited != unlimited) {
            unlimited = isUnlimited
            // loadMore returns early while a load is running, so a license flip during loading
            // does not start a second pass.
            loadMore()
        }
    }

    private fun handleUpdateTaskFinished() {
        // Success is judged only by whether the model ended up loaded; otherwise the state becomes
        // an error with no data.
        val ok: Boolean = YoModel.showcaseRepo.showcaseModel.isLoaded()
        print(TAG, "handleUpdateTaskFinished: ok=$ok")
        if (ok) {
            cachedItems = emptyList()
        }
        if (!ok) {
            loadState.value = ViewState.error(null)
            return
        }
        createPrepareResultsTask().start()
    }

    private fun loadShowcaseOnStart(showcaseRepo: LandscapeShowcaseRepository) {
        if ((showcaseRepo.showcaseModel.isLoaded())) {
            print(TAG, "loadMore: preparing result from cache")
            val prepareTask = createPrepareResultsTask()
            // Cached results are published first, and then a fresh server load is requested; when
            // it finishes, handleUpdateTaskFinished prepares the results again.
            prepareTask.onFinishSignal.addFunctionDeferred {
                requestAndWaitLoad(showcaseRepo)
            }
            prepareTask.start()
        } else {
            print(TAG, "loadMore: waiting for update task to finish")
            // With no stored model, the server load is the only source, and its outcome sets
            // success or error.
            showcaseRepo.requestLoadShowcaseTask()
            showcaseRepo.onShowcaseLoadFinished.addFunctionDeferred {
                handleUpdateTaskFinished()
            }
        }
    }

    private fun requestAndWaitLoad(showcaseRepo: LandscapeShowcaseRepository) {
        showcaseRepo.requestLoadShowcaseTask()
        showcaseRepo.onShowcaseLoadFinished.addFunctionDeferred {
            handleUpdateTaskFinished()
        }
    }

    fun loadMore() {
        print(TAG, "loadMore:")
        Analytics2.assertMainThread()
        // Guards against re-entry only while the state is loading; after cached results are
        // published, the follow-up server load runs with the state at success.
        if (loadState.value.isLoading) {
            print(TAG, "loadMore: Already loading")
            return
        }
        loadState.value = ViewState.loading()
        val showcaseRepo = checkNotNull(YoModel.showcaseRepo)
        if (showcaseRepo.isShowcaseLoading()) {
            print(TAG, "loadMore: waiting for update task to finish")
            showcaseRepo.onShowcaseLoadFinished.addFunctionDeferred { handleUpdateTaskFinished() }
        } else {
            if (showcaseRepo.showcaseModel.isLoaded()) {
                print(TAG, "loadMore: preparing result from cache")
                val prepareTask = createPrepareResultsTask()
                prepareTask.onFinishSignal.addFunctionDeferred {
                    requestAndWaitLoad(showcaseRepo)
                }
                prepareTask.start()
            } else {
                print(TAG, "loadMore: loading showcase from DB")
                // The database is read first, and once the read finishes, loadShowcaseOnStart
                // chooses between the cached path and a server load.
                showcaseRepo.onReadShowcaseFinished.addFunctionDeferred {
                    loadShowcaseOnStart(showcaseRepo)
                }
                showcaseRepo.readShowcaseDatabase()
            }
        }
    }

    companion object ShowcaseItemFactory {
        fun createViewItem(category: String, landscapeModel: ShowcaseLandscapeModel): LandscapeViewItem {
            val shortId = landscapeModel.id.toString()
            // The numeric model id serves as the shortId for the thumbnail URL, and
            // LandscapeServer turns it into the full landscape id.
            val id = LandscapeServer.resolveFenneRenId(shortId)
            val item = LandscapeViewItem(category, id)
            item.shortId = shortId
            item.title = landscapeModel.name
            item.showTitle = false
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
            // Download counts are copied only for group "13", the same group that gets showLink in
            // createCategory.
            if ("13".equals(category, ignoreCase = true)) {
                item.downloads = landscapeModel.downloads
            }
            item.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            item.hasThumbnail = landscapeModel.isWithWater
            return item
        }
    }
}
