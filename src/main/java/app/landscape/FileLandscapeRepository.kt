/*
 * Lists landscapes stored as plain files or folders in a category directory on local storage and
 * builds view items for them in two stages. For the "author" category, loadItems may first migrate
 * legacy files. It then scans the directory, skipping hidden entries, and returns stub items
 * sorted newest first while keeping each stub's path in loadedItems. loadItemInfoAsync starts a
 * FileItemTask per stub, which calls buildLandscapeItem to read the landscape.ywlj manifest from a
 * folder or a .yla archive and return a full item. Manifests are merged into
 * LandscapeInfoCollection on the Clock dispatcher, and companion helpers delete landscapes and
 * build items straight from a LandscapeInfo.
 */
package app.landscape

import app.analytics.Analytics2
import app.json.JsonUtils
import app.landscape.category.LandscapeReferenceUpdater
import app.organizer.LandscapeViewItem
import app.res.ThumbnailNamer
import archive.LandscapeFileReader
import device.DeviceInfo
import app.analytics.Logger
import xb.StorageAccessHolder
import storage.PermissionType
import rs.core.file.DirectoryPath
import rs.core.file.FileUtil
import rs.core.file.FileSystem
import rs.core.print
import rs.core.severe
import runtime.Clock
import debug.DebugFlags
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeUtils

class   FileLandscapeRepository(private val category: String): LandscapeRepository2() {
    private val loadedItems: MutableList<ItemWithFile> = ArrayList()
    private val logTag: String = "FileLandscapeRepository::" + category
    private val pendingLoads = LinkedHashMap<String, FileItemTask>()
    var isActive = false
    var titleVisible = false

    init {
        print(logTag, "INIT")
    }

    /**
     * Resolved on every call rather than cached. An unknown category therefore only throws here,
     * at the first scan or containsLandscape call, not at construction.
     */
    private fun categoryDir(): DirectoryPath {
        val categoryDir = when(category) {
            "author" -> LandscapeUtils.getAuthoredLandscapesDir()
            "recent" -> DirectoryPath(Disk.getStorageDirPath(4))
            else -> throw IllegalArgumentException("Unexpected category " + category)
        }
        return categoryDir
    }

    override fun isReady(): Boolean {
        // && binds tighter than ||, so this is true if no permission is required or storage access
        // is granted. App-dir access alone counts only for "author".
        return !DeviceInfo.requiresStoragePermission() || StorageAccessHolder.hasAccess(PermissionType.STORAGE) || category == "author" && StorageAccessHolder.hasAppDirAccess()
    }

    override fun loadItems(): List<LandscapeViewItem> {
        val migration = LandscapeMigrationHelper()
        // hasLegacyFiles() is evaluated for every category, but the migration only runs for "author".
        if (migration.hasLegacyFiles() && category == "author") {
            print(logTag, "loadInfoAndViewItems: performing migration")
            // A failed migration is only logged; the scan below still runs.
            val migrationSuccess = migration.migrate()
            print(logTag, "loadInfoAndViewItems: finished ok=" + migrationSuccess)
            if (!migrationSuccess) {
                Logger.logException(IllegalStateException("Landscape migration failed"))
            }
            val movedFiles = migration.getMigratedFiles()
            if (!movedFiles.isEmpty()) {
                // Reference updates are deferred to the Clock dispatcher and only posted when at
                // least one file was moved.
                Clock.dispatcher().post {
                    applyMigration(movedFiles)
                }
            }
        }

        val files: MutableList<ItemWithFile> = ArrayList()
        print(logTag ,"searching for landscape files in " + categoryDir().getPath())
        val list = categoryDir().listFiles()
        // A null listing returns no items and leaves loadedItems from the last scan untouched.
        if (list == null) {
            return emptyList()
        }
        for (file in list) {
            // hidden files are skipped
            if (file.getName().startsWith(".")) {
                continue
            }
            val id: String
            // On content-URI devices the id is the file's URI; otherwise it is derived from the
            // absolute path.
            if (DeviceInfo.usesContentUris()) {
                id = file.uri
            } else {
                id = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.getPath())
            }
            val viewItem = LandscapeViewItem(category, id)
            viewItem.timestamp = file.lastModified()
            viewItem.isStub = true
            viewItem.needsLoading = true
            files.add(ItemWithFile(viewItem, file))
        }
        // A larger lastModified sorts earlier, and ties keep listing order since sortWith is
        // stable.
        files.sortWith { o1, o2 -> compareNewestFirst(o1, o2) }
        
        val result = files.map { it.getItem() }
        // Cleared and refilled, so only stubs from this scan can be built later.
        loadedItems.clear()
        loadedItems.addAll(files)
        return result
    }

    override fun loadItemInfoAsync(item: LandscapeViewItem, callback: (item: LandscapeViewItem?) -> Unit) {
        // Duplicate requests for a pending id are ignored, and their callbacks never fire.
        if (pendingLoads.containsKey(item.landscapeId)) {
            return
        }
        val task = FileItemTask(this, item)
        pendingLoads[item.landscapeId] = task
        task.onFinishSignal.listen {
            pendingLoads.remove(item.landscapeId)
            val result = task.produceResult()
            // Null results are not passed on; the callback only sees built items.
            if (result != null) {
                callback(result)
            }
        }
        task.start()
    }

    private fun buildLandscapeItem(viewItem: LandscapeViewItem): LandscapeViewItem? {
        Analytics2.assertThread()
        // Looks up the stub by landscapeId in the last scan; unknown ids yield null.
        val itemWithFile = loadedItems.firstOrNull{it.getItem().landscapeId == viewItem.landscapeId}
        if (itemWithFile == null) {
            return null
        }
        val file = itemWithFile.getFile()
        val manifestJson: String?
        if (file.getIsDirectory()) {
            // Folders must contain landscape.ywlj. An unreadable manifest is logged as severe and
            // the item is skipped.
            val manifestPath = file.getPath() + "/landscape.ywlj"
            manifestJson = FileSystem.readText(manifestPath)
            if (manifestJson == null) {
                severe("manifest file load error, path=" + manifestPath)
                return null
            }
        }
        else {
            // Non-folder entries must have the yla extension in any letter case; anything else is
            // logged and skipped.
            val ext = FileUtil.getExtension(file.getPath())?.lowercase()
            if (ext != "yla".lowercase()) {
                severe("Unexpected landscape file, path=" + file.getPath())
                return null
            }
            val landscapeFileReader = LandscapeFileReader
            // Reads the manifest entry out of the .yla archive; missing content skips the item
            // without a log.
            manifestJson = landscapeFileReader.readEntry(file, "landscape.ywlj").getContent()
            if (manifestJson == null) return null
        }
        val landscapeJson = JsonUtils.parseObjectSafe(manifestJson)
        val manifest = LandscapeManifest()
        // If the JSON does not parse, the manifest stays as constructed and unsealed, and the
        // hasManifest check below decides whether the item is kept.
        if (landscapeJson != null) {
            manifest.readJson(landscapeJson)
            manifest.seal()
        }
        if (DebugFlags.isVerbose) {
            print(logTag, "manifest loading ok=" + (landscapeJson != null && manifest.views.isNotEmpty()) + " for " + file.uri)
        }
        val info = LandscapeInfo(viewItem.landscapeId)
        info.setManifest(manifest)
        if (!info.hasManifest) {
            severe("loadItems: ERROR manifest not loaded " + file.getPath())
            return null
        }
        saveInfoToCollection(info)

        // Builds a new item with the stub's category and id rather than changing the stub.
        val result = LandscapeViewItem(viewItem.category, viewItem.landscapeId)
        result.info = info
        result.timestamp = file.lastModified()
        // Thumbnails are only set for "author" on path-based devices; other items get no
        // thumbnailUrl here.
        if (category == "author" && !DeviceInfo.usesContentUris()) {
            result.thumbnailUrl = "file://" + landscapeDirFor(info).getPath()
        }

        var name: String = file.getName()
        // This suffix cut is case-sensitive although the extension check above is not: "Beach.yla"
        // becomes "Beach", while "Beach.YLA" keeps its full name.
        if (name.endsWith(".yla")) {
            name = name.substring(0, name.length - 4)
        }
        result.title = name
        // The title shows only when titleVisible is set and the name is non-empty.
        result.showTitle = titleVisible && name != null && name.isNotEmpty()
        result.supportsActionMode = true
        return result
    }
    
    private fun saveInfoToCollection(info: LandscapeInfo) {
        // Defers the collection merge to the Clock dispatcher.
        Clock.dispatcher().post {
            saveInfo(info)
        }
    }

    override fun containsLandscape(landscapeId: String): Boolean {
        // Only a string prefix test: it neither lists the directory nor checks that the landscape
        // exists.
        return landscapeId.startsWith("file://" + categoryDir().getPath())
    }

    /**
     * Performs the deletion through deleteLandscape; true means the landscape is gone.
     */
    override fun canDelete(landscapeItem: LandscapeViewItem): Boolean = deleteLandscape(landscapeItem)

    companion object {
        fun buildItem(repo: FileLandscapeRepository, item: LandscapeViewItem): LandscapeViewItem? {
            return repo.buildLandscapeItem(item)
        }

        private fun compareNewestFirst(o1: ItemWithFile, o2: ItemWithFile): Int {
            val d1 = o1.getItem().timestamp
            val d2 = o2.getItem().timestamp
            return if(d1 < d2) 1 else if (d1 == d2) 0 else -1
        }

        private fun saveInfo(info: LandscapeInfo) {
            // Throws IllegalStateException for an info without an id. An existing cached info is
            // updated in place, so its holders see the new manifest.
            val id = checkNotNull(info.id)
            val cachedInfo = LandscapeInfoCollection.getOrNull(id)
            if (cachedInfo == null) {
                LandscapeInfoCollection.put(info)
            } else {
                cachedInfo.setManifest(info.manifest)
            }
        }

        // Pairs a stub with the path it came from so buildLandscapeItem can read that entry.
        private class ItemWithFile(item: LandscapeViewItem, file: DirectoryPath) {
            private val item = item
            private val file = file

            fun getFile(): DirectoryPath {
                return file
            }

            fun getItem(): LandscapeViewItem {
                return item
            }

        }

        fun deleteLandscape(item: LandscapeViewItem): Boolean {
            // Needs an item whose info has a local path, otherwise throws IllegalStateException.
            // The path is deleted recursively, and the landscape is removed from the model
            // repository only on success.
            val landscapePath = item.info?.getLocalPath() ?: error("Required value was null.")
            val file = DirectoryPath(landscapePath)
            val yes = file.deleteRecursively()
            if (yes) {
                val landscapeId = item.landscapeId
                YoModel.landscapeManager.repo.removeLandscape(landscapeId)
            } else {
                print("landscape deleted yes=${yes}, ${landscapePath}")
            }
            return yes
        }

        private fun applyMigration(files: Map<String, String>) {
            // Passes the map of migrated files, as returned by getMigratedFiles, to
            // LandscapeReferenceUpdater.
            LandscapeReferenceUpdater.updateLandscapeReferences2(files)
        }

        fun createLandscapeItem(category: String, landscapeInfo: LandscapeInfo): LandscapeViewItem {
            val viewItem = createItem(category, landscapeInfo)
            val landscapeDir = landscapeDirFor(landscapeInfo)
            viewItem.thumbnailUrl = "file://" + landscapeDir.getPath()
            return viewItem
        }

        private fun createItem(category: String, info: LandscapeInfo): LandscapeViewItem {
            val id = info.id ?: error("Required value was null.")
            val viewItem = LandscapeViewItem(category, id)
            viewItem.info = info
            // The item is stamped with the current time, not a file's modification time.
            viewItem.timestamp = Clock.now()
            viewItem.title = info.manifest.name
            if (DebugFlags.showDebugInfo && info.defaultView.manifest.wasSkyAutoMasked) {
                viewItem.title = info.manifest.name + " (auto)"
            }
            // Unlike the documents repository, this assignment replaces any " (auto)" suffix, so
            // with both flags set the title is just the name plus " (nosky)".
            if (DebugFlags.showDebugInfo && !info.defaultView.manifest.wantSky) {
                viewItem.title = info.manifest.name + " (nosky)"
            }
            viewItem.showComments = false
            // Comments stay hidden, and the title is shown only in debug mode.
            viewItem.showTitle = DebugFlags.showDebugInfo
            return viewItem
        }
        
        // Combines a storage directory from Disk with the name ThumbnailNamer derives from the
        // info; both repositories use it for thumbnail URLs.
        fun landscapeDirFor(landscapeInfo: LandscapeInfo): DirectoryPath {
            return DirectoryPath(Disk.getStorageDirPath(3), ThumbnailNamer.thumbnailFileName(landscapeInfo))
        }
    }
}
