/*
 * Lists landscapes kept in a Storage Access Framework folder for one category and turns them into
 * view items in two stages. loadItems scans the folder and returns cheap stub items sorted newest
 * first, remembering each stub's DocumentFile in loadedItems. loadItemInfoAsync then runs a
 * DocumentsItemTask per stub, which calls back into buildLandscapeItem to read the landscape
 * manifest and build the full item. That lookup only succeeds for stubs from the latest loadItems
 * call. Parsed LandscapeInfo objects are merged into LandscapeInfoCollection on the Clock
 * dispatcher, and deleteLandscape removes both the document and the model entry.
 */
package app.landscape

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.analytics.Analytics2
import app.actions.LandscapeInfoReader
import app.media.input.InputStreamHelper
import app.organizer.LandscapeViewItem
import app.storage2.DocumentFinder
import rs.core.print
import platform.AppContext
import runtime.Clock
import debug.DebugFlags
import app.system.SystemContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscape.saf.LandscapeStorage.StorageDirType
import yo.lib.mp.model.storage.YoStorage

class DocumentsLandscapeRepository(private val category: String) : LandscapeRepository2() {
    private val logTag: String = "DocumentsLandscapeRepository::" + category
    /**
     * Holds the StorageDirType's string value. It is set during init and turned back into a type
     * with LandscapeStorage.fromString in loadItems.
     */
    private lateinit var categoryDir: String
    private var loadedItems: List<ItemWithFile> = arrayListOf()
    /**
     * Tasks still running, keyed by landscapeId in insertion order. An entry lives from
     * loadItemInfoAsync until its task signals finish.
     */
    private val pendingLoads = LinkedHashMap<String, DocumentsItemTask>()
    var isActive = false
    var titleVisible = false

    init {
        print(logTag, "INIT")
        initCategoryDir()
    }

    /**
     * Only "author" and "recent" are mapped. Because init calls this through initCategoryDir,
     * constructing the repository with any other category throws an Error.
     */
    private fun storageDirType(): StorageDirType {
        return when(category) {
            "author" -> StorageDirType.MY
            "recent" -> StorageDirType.IMPORTED
            else -> throw Error("NOT supported " + category)
        }
    }

    override fun isReady(): Boolean {
        return YoStorage.landscapeStorage.isInitialized()
    }

    private fun initCategoryDir() {
        categoryDir = storageDirType().value
    }

    override fun loadItems(): List<LandscapeViewItem> {
        Analytics2.assertThread()
        val t = Clock.now()
        val storage = YoStorage.landscapeStorage
        // Both early returns leave loadedItems from the previous scan in place.
        if (!storage.isInitialized()) return emptyList()
        val dir = storage.findOrCreateDir(LandscapeStorage.fromString(categoryDir))
        if (dir == null) {
            return emptyList()
        }
        print(logTag, "searching for landscape files in " + dir.uri)
        val files = dir.listFiles()
        print(logTag, "loadInfoAndViewItems: getting files finished in " + (Clock.now() - t) + " ms")
        val items = ArrayList<ItemWithFile>()
        for (file in files) {
            // The document URI string becomes the landscape id, which buildLandscapeItem later
            // uses to find this same file again.
            val id = file.uri.toString()
            val viewItem   = LandscapeViewItem(category, id)
            viewItem.timestamp = file.lastModified()
            // Stubs carry only id, category and timestamp; needsLoading marks them for a later
            // loadItemInfoAsync call.
            viewItem.isStub = true
            viewItem.needsLoading = true
            items.add(ItemWithFile(viewItem, file))
        }
        print(logTag, "loadInfoAndViewItems: created items in " + (Clock.now() - t) + " ms")
        items.sortWith { o1, o2 -> compareNewestFirst(o1, o2) }
        val result = items.map { it.getItem() }
        // The whole list is replaced, so stubs from earlier scans can no longer be built.
        loadedItems = items
        print(logTag, "loadInfoAndViewItems: finished in " + (Clock.now() - t) + " ms")
        return result 
    }

    override fun loadItemInfoAsync(item: LandscapeViewItem, callback: (item: LandscapeViewItem?) -> Unit) {
        print(logTag, "loadViewItemInfoAsync: ${item.landscapeId}")
        // A second request for an id that is still loading returns at once, and its callback is
        // never called; only the first caller is notified.
        if (pendingLoads.containsKey(item.landscapeId)) {
            return
        }
        val task = DocumentsItemTask(this, item)
        pendingLoads.put(item.landscapeId, task)
        task.onFinishSignal.listen {
            pendingLoads.remove(item.landscapeId)
            val result = task.produceResult()
            // A null result, such as from a missing manifest, is dropped silently, so the callback
            // only ever receives non-null items.
            if (result != null) {
                callback(result)
            }
        }
        task.start()
    }

    private fun buildLandscapeItem(viewItem: LandscapeViewItem): LandscapeViewItem? {
        Analytics2.assertThread()
        // Matches by landscapeId against the last loadItems scan; an item not in that scan yields
        // null.
        val itemWithFile = loadedItems.firstOrNull{it.getItem().landscapeId == viewItem.landscapeId}
        if (itemWithFile == null) {
            return null
        }
        val file = itemWithFile.getFile()
        val info: LandscapeInfo
        val context = SystemContext.initializer.get().getContext()
        val inputStreamHelper = InputStreamHelper(context)
        if (file.isDirectory) {
            // A folder landscape must hold a landscape.ywlj manifest. Without it, or if its stream
            // cannot be opened, the item is not built.
            val manifestFile = DocumentFinder.findFileInDir(file, "landscape.ywlj") ?: return null
            val id = file.uri.toString()
            val stream = inputStreamHelper.openStream(manifestFile.uri) ?: return null
            val manifest = LandscapeManifestIo.loadJson(stream)
            info = LandscapeInfo(id)
            info.setManifest(manifest)
            registerInfo(info)
        }
        else {
            // Single-file landscapes go through LandscapeInfoReader, which reads the info straight
            // from the document URI.
            info = LandscapeInfoReader().readLandscapeInfo(inputStreamHelper, file.uri) ?: return null
        }
        registerInfo(info)

        // A fresh item is returned instead of mutating the stub, with the same category and id so
        // callers can match it to the stub.
        val viewItem = LandscapeViewItem(category, file.uri.toString())
        viewItem.info = info
        viewItem.timestamp = file.lastModified()
        val landscapeDir = FileLandscapeRepository.landscapeDirFor(info)
        viewItem.thumbnailUrl = "file://" + landscapeDir.getPath()
        var title = file.name
        // Only a lowercase .yla suffix is cut: "Beach.yla" has length 9, so substring(0, 5) gives
        // "Beach".
        if (title != null && title.endsWith(".yla")) {
            title = title.substring(0, title.length - 4)
        }
        viewItem.title =  title
        // With debug info on, both markers can stack, e.g. "Beach (auto) (nosky)".
        if (DebugFlags.showDebugInfo && info.defaultView.manifest.wasSkyAutoMasked) {
            viewItem.title = viewItem.title + " (auto)"
        }
        if (DebugFlags.showDebugInfo && !info.defaultView.manifest.wantSky) {
            viewItem.title = viewItem.title + " (nosky)"
        }

        viewItem.supportsActionMode = true
        return viewItem
    }

    private fun registerInfo(info: LandscapeInfo) {
        // Posting defers the collection update to the Clock dispatcher instead of doing it inside
        // the build.
        Clock.dispatcher().post {
            // put landscape info to collection
            saveInfoToCollection(info)
        }
    }

    override fun containsLandscape(landscapeId: String): Boolean {
        val storage = YoStorage.landscapeStorage
        if (!storage.isInitialized()) return false
        // Delegates to the storage, which decides whether the id belongs to this category's
        // directory type.
        return storage.checkDirType(landscapeId, storageDirType())
    }

    override fun canDelete(landscapeItem: LandscapeViewItem): Boolean {
        // Answers by calling deleteLandscape, so the document has been deleted whenever this
        // returns true.
        return deleteLandscape(landscapeItem)
    }

    companion object {
        fun buildItem(repo: DocumentsLandscapeRepository, item: LandscapeViewItem): LandscapeViewItem? {
            return repo.buildLandscapeItem(item)
        }
        /**
         * Sorts by timestamp descending: comparing 100 with 200 gives 1, placing the item stamped
         * 200 first. Equal timestamps keep their listing order because sortWith is stable.
         */
        private fun compareNewestFirst(o1: ItemWithFile, o2: ItemWithFile): Int {
            val d1 = o1.getItem().timestamp
            val d2 = o2.getItem().timestamp
            return if(d1 < d2) 1 else if (d1 == d2) 0 else -1
        }

        private fun saveInfoToCollection(info: LandscapeInfo) {
            // checkNotNull throws IllegalStateException for an info without an id.
            val id = checkNotNull(info.id)
            val cachedInfo = LandscapeInfoCollection.getOrNull(id)
            // An existing cached info gets the new manifest in place, so holders of that cached
            // object see the update; a new id is stored as given.
            if (cachedInfo == null) {
                LandscapeInfoCollection.put(info)
            } else {
                cachedInfo.setManifest(info.manifest)
            }
        }

        fun deleteLandscape(landscapeItem: LandscapeViewItem): Boolean {
            // Only built items carry info; passing a bare stub throws IllegalStateException. The
            // info id is then parsed as the document URI to delete.
            val info = landscapeItem.info ?: error("Required value was null.")
            val uri = Uri.parse(info.id)
            val file = DocumentFile.fromSingleUri(AppContext.getContext(), uri) ?: return false
            val success = file.delete()
            // The model entry is removed only after the document is gone; on failure the model is
            // left unchanged and the attempt is logged.
            if (success) {
                YoModel.landscapeManager.repo.removeLandscape(landscapeItem.landscapeId)
            } else {
                print("landscape deleted yes=$success, $uri")
            }
            return success
        }
    }

    /**
     * Pairs a stub with the DocumentFile it was made from, so building does not have to resolve
     * the URI again.
     */
    private class ItemWithFile constructor(item: LandscapeViewItem, file: DocumentFile) {
        private val item = item
        private val file = file

        fun getFile(): DocumentFile {
            return file
        }

        fun getItem(): LandscapeViewItem {
            return item
        }
    }
}
