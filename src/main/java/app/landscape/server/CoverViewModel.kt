/*
 * Runs the cover screen for one landscape item: onViewCreated builds the item from the "item" JSON
 * argument and calls load, which picks a cover source by the kind of landscape id and hands URLs
 * to the view through the lateinit callbacks. In parallel, footer data (photo credit, night and
 * water flags) comes from the landscape manifest, read from LandscapeInfoCollection for native ids
 * and fetched by a LandscapeManifestLoadTask otherwise. loadingState gates reloads: load sets it
 * and throws if it is already set, onItemUpdated defers while it is set, and only setIsLoading
 * clears it. A deferred update is replayed by onCoverLoaded, so setIsLoading(false) must come
 * before that call.
 */
package app.landscape.server

import app.net.UriUtils
import app.organizer.LandscapeViewItem
import app.analytics.Analytics2
import controller.ControllerArguments
import rs.core.print
import rs.core.event.ListenerFactory
import rs.core.event.ObservableValue
import rs.core.file.DirectoryPath
import rs.lib.mp.ui.ScopedViewModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

class CoverViewModel: ScopedViewModel() {
    /**
     * Assigned by onViewCreated or onItemUpdated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var landscapeItem: LandscapeViewItem
        private set
    /**
     * These view callbacks must all be assigned before onViewCreated, because load calls them.
     */
    lateinit var onLoadThumbnail: (String) -> Unit
    lateinit var onLoadCover: (String) -> Unit
    lateinit var onLoadCoverForItem: (LandscapeViewItem) -> Unit
    lateinit var nativeLandscapeThumbnailUriFactory: (String) -> String
    lateinit var onOpenUrl: (String) -> Unit

    val loadingState = ObservableValue<Boolean>(false)
    /**
     * Nothing here sets this; openCoverForItem requires it to be false.
     */
    val readyState = ObservableValue<Boolean>(false)
    @JvmField
    val photoAuthor = ObservableValue<CharSequence?>(null)
    @JvmField
    val nightView = ObservableValue<Boolean>(false)
    @JvmField
    val water = ObservableValue<Boolean>(false)
    /** The cover is shown once a cover load has started for the item. */
    val isCoverInfoVisible = ObservableValue<Boolean>(false)
    /** The footer (photo credit and flags) is shown once the landscape's manifest is known. */
    val isFooterVisible = ObservableValue<Boolean>(false)

    /**
     * Holds at most one running task; cleared by its finish listener or by cancelManifestLoad.
     */
    private var manifestLoadTask: LandscapeManifestLoadTask? = null
    /**
     * Set when an item update arrives mid-load; onCoverLoaded then runs load again.
     */
    private var reloadPending = false

    /**
     * Opens the photo's source URL; set only when the manifest credits a photo author.
     */
    private var pendingPhotoLoad : (() -> Unit)? = null

    private fun cancelManifestLoad() {
        manifestLoadTask?.let {
            // Listeners are removed before cancelling so a finishing task cannot populate state
            // afterwards.
            it.onFinishSignal.removeAll()
            it.cancel()
            manifestLoadTask = null
        }
    }

    private fun load() {
        print("CoverViewModel", "load: ${landscapeItem}")
        if (loadingState.value) {
            throw IllegalStateException("Already loading")
        }
        Analytics2.checkThread()
        setIsLoading(true)

        // This load uses the latest item, so any deferred reload has been handled.
        reloadPending = false

        // Started before the cover branch, so local and content items still get footer data.
        loadLandscapeInfo()

        val url: String?
        val landscapeId = landscapeItem.landscapeId
        if (LandscapeInfo.isRemote(landscapeId)) {
            val downloadUrl = LandscapeServer.createFileDownloadUri(
                landscapeItem.landscapeId,
                "photo.jpg"
            )

            val folder =
                LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
            val fileName = UriUtils.getFileName(downloadUrl)
            val filePath = DirectoryPath(folder.getPath(), fileName)
            url = "file://" + filePath.getPath()
        } else if (LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)) {
            // Local and content items return here with loading still set and no thumbnail
            // requested.
            isCoverInfoVisible.value = true
            onLoadCoverForItem(landscapeItem)
            return
        } else if (LandscapeInfo.isNative(landscapeId)) {
            url = LandscapeServer.createNativeLandscapeCoverDownloadUri(landscapeItem.shortId)
        } else {
            url = null
        }

        // Ids of any other kind leave url null and throw.
        if (url == null) throw IllegalStateException("Required value was null.")

        if (LandscapeInfo.isNative(landscapeId)) {
            val id = NativeLandscapeIds.findShortId(landscapeId)
            val thumbnailUrl = nativeLandscapeThumbnailUriFactory(id)
            onLoadThumbnail(thumbnailUrl)
        } else if (LandscapeInfo.isRemote(landscapeId)) {
            val thumbnailUrl = landscapeItem.thumbnailUrl
            // A remote item without a thumbnail URL passes an empty string.
            onLoadThumbnail(thumbnailUrl ?: "")
        }

        isCoverInfoVisible.value = true
        onLoadCover(url)
    }

    private fun loadLandscapeInfo() {
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            startManifestLoad()
        } else {
            LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)?.let {
                populateLandscapeInfo(it)
            }
        }
    }

    private fun startManifestLoad() {
        // A task that is already running is reused; its listener reads landscapeItem when it
        // finishes, so it looks up the current item's id.
        if (manifestLoadTask != null) return
        val manifestLoadTask = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        manifestLoadTask.onFinishSignal.add(ListenerFactory.fromLambda { e ->
            if (manifestLoadTask.isSuccess) {
                LandscapeInfoCollection.getOrNull(landscapeItem.landscapeId)?.let { info ->
                    if (landscapeItem.info == null) {
                        // Info that the item already carries is not replaced.
                        landscapeItem.info = info
                    }
                    populateLandscapeInfo(info)
                }
            }
            // Cleared even on failure, so a later load can start a new task.
            this.manifestLoadTask = null
        })
        this.manifestLoadTask = manifestLoadTask
        manifestLoadTask.start()
    }

    private fun populateLandscapeInfo(info: LandscapeInfo) {
        // Without a manifest nothing changes and the footer stays hidden.
        if (!info.hasManifest) {
            print("populateLandscapeInfo: manifest NOT loaded")
            return
        }
        val photoAuthor = info.manifest.defaultView.photoAuthor
        this.photoAuthor.value = photoAuthor
        if (!photoAuthor.isNullOrEmpty()) {
            val url = info.manifest.defaultView.photoUrl
            // A null photoUrl makes this closure do nothing.
            this.pendingPhotoLoad = {
                url?.let {
                    onOpenUrl(it)
                }
            }
        } else {
            this.pendingPhotoLoad = null
        }
        this.nightView.value = info.manifest.hasView(LandscapeViewInfo.ID_NIGHT)
        this.water.value = info.manifest.defaultView.water != null
        isFooterVisible.value = true
    }

    /**
     * Does nothing when no photo credit was populated.
     */
    fun runPendingPhotoLoad() {
        pendingPhotoLoad?.let {
            it.invoke()
        }
    }

    /**
     * load throws if loadingState is still true, so the view must clear it before calling this.
     */
    fun onCoverLoaded() {
        print("CoverViewModel", "onCoverLoaded: isReloadPending=${reloadPending}")
        if (reloadPending) {
            load()
        }
    }

    fun onItemUpdated(item: LandscapeViewItem) {
        print("CoverViewModel", "onItemUpdated: item=${item}")
        landscapeItem = item
        // While loading, only the item is replaced; the reload waits for onCoverLoaded.
        if (loadingState.value) {
            reloadPending = true
            return
        }
        load()
    }

    fun updateLandscapeInfo(landscapeInfo: LandscapeInfo) {
        populateLandscapeInfo(landscapeInfo)
    }

    fun openCoverForItem() {
        // Throws IllegalStateException once readyState is true.
        check(!readyState.value)
        onLoadCoverForItem(landscapeItem)
    }

    fun onViewCreated(args: ControllerArguments) {
        val item = LandscapeViewItem.fromJson(args.getJson("item"))
        // Cached info, when present, is attached before loading.
        LandscapeInfoCollection.getOrNull(item.landscapeId)?.let {
            item.info = it
        }
        landscapeItem = item

        print("CoverViewModel", "onViewCreated: item=${landscapeItem}")

        // Stub items are rejected with IllegalStateException.
        check(!landscapeItem.isStub)

        // If a load is already running, the new item is stored but no reload is scheduled.
        if (loadingState.value) {
            return;
        }

        reloadPending = false

        load()
    }

    /**
     * Only stops the manifest task; the observables are disposed in onDispose.
     */
    fun onViewDisposed() {
        cancelManifestLoad()
    }

    fun setIsLoading(loading: Boolean) {
        // Equal values are ignored, so observers are notified only on real changes.
        if (loading == loadingState.value) return

        loadingState.value = loading
        print("CoverViewModel", "setIsLoading: " + loading)

    }

    override fun onDispose() {
        cancelManifestLoad()
        loadingState.dispose()
        readyState.dispose()
        photoAuthor.dispose()
        nightView.dispose()
        water.dispose()
        isCoverInfoVisible.dispose()
        isFooterVisible.dispose()
    }

    companion object
}
