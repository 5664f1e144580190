/*
 * Downloads one appdata file from the appdata server into a safe-named folder under the main
 * storage root, with a cache-root folder as an extra load location when a cache root exists.
 * Starting it registers it with the purge manager and records the file's expiration first.
 */
package yo.lib.mp.model.appdata

import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadTask
import rs.core.file.FilePurgeManager
import rs.core.file.PathUtils
import rs.core.file.StorageRoots

import yo.lib.mp.model.YoModel

class AppdataFileDownloadTask(val path: String, val expirationAgeMs: Long): FileDownloadTask(
    "${AppdataServer.SERVER_URL}/$path",
    DirectoryPath(StorageRoots.instance.mainRootPath(), "${AppdataServer.LOCAL_DIR_NAME}/${PathUtils.toSafeName(path)}")
) {
    init {
        val root = StorageRoots.instance.cacheRootPath()
        extraLoadDir = if (root == null) null else DirectoryPath(root, "${AppdataServer.LOCAL_DIR_NAME}/${PathUtils.toSafeName(path)}")
    }
    override fun doStart() {
        FilePurgeManager.instance.addWatchedTask(this)
        YoModel.appdataRepo.markFileUsage(path, expirationAgeMs)
        super.doStart()
    }
}
