/*
 * Downloads a versioned zip from a server folder, unpacks it into a per-version folder and deletes
 * other versions. ZipDownloadTask is a composite holding an optional purge timeout and a
 * FileDownloadTask. The download task asks its builder for an inner DownloadTask master. That
 * master first tries cached folders in tryLoadFromCache and otherwise unzips the downloaded file
 * in onComplete. The cache check sets targetDir, which the outer targetDir and dir properties read
 * back, and a successful download runs the overridable onSuccess hook.
 */
package app.file

import app.analytics.Logger
import app.locale.LocaleManager
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadMasterTask
import rs.core.file.FileDownloadTask
import rs.core.file.FilePurgeManager
import rs.core.file.StorageRoots
import rs.core.print
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

open class ZipDownloadTask(val fileName: String, private val version: Int, serverDirUrl: String, localDirPath: String) : CompositeTask() {

    private val downloadTask: FileDownloadTask
    /**
     * Sets are forwarded to the download task. The init block copies only the initial false value,
     * so later changes reach that task only through this setter.
     */
    var manual: Boolean = false
        set(value) {
            field = value
            downloadTask.manual = value
        }

    /**
     * When null, any non-empty primary folder counts as cached.
     */
    var requiredFiles: List<String>? = null

    init {
        val storageRoots = StorageRoots

        // With fileName "land" and version 3 this fetches serverDirUrl/land_3.zip.
        val url = serverDirUrl + "/" + fileName + "_" + version + ".zip"
        val dst = DirectoryPath(storageRoots.primaryRootPath(), localDirPath)
        val task = FileDownloadTask(url, dst)

        task.manual = manual

        // The download task builds its master through this, getting a DownloadTask tied to this
        // instance, which holds the cache and unzip logic.
        task.builder = FileDownloadMasterTask.FileDownloadMasterTaskBuilder { createMasterTask(this) }

        val extraPath = storageRoots.secondaryRootPath()
        if (extraPath != null) {
            task.extraLoadDir = DirectoryPath(extraPath, localDirPath)
        }

        task.onFinishCallbackFun = { e ->
            this.onDownloadFinished(task, this, e)
        }

        downloadTask = task

        name = "ZipDownloadTask()"

        val timeout = FilePurgeManager.createTimeout()
        if (timeout != null) {
            add(timeout, false, "successive")
        }

        add(downloadTask)
    }

    /**
     * Readable only after the download task has created its master and tryLoadFromCache has set
     * targetDir; earlier access throws because that field is lateinit.
     */
    val targetDir: DirectoryPath
        get() = (downloadTask.masterTask as DownloadTask).targetDir

    val dir: DirectoryPath
        get() = targetDir

    protected open fun onSuccess() {
    }

    override fun doStart() {
        FilePurgeManager.addWatchedTask(this)
        super.doStart()
    }

    private fun createMasterTask(owner: ZipDownloadTask): FileDownloadMasterTask {
        return DownloadTask()
    }

    private fun onDownloadFinished(task: FileDownloadTask, owner: ZipDownloadTask, event: TaskEvent) {
        // Only a successful download calls onSuccess; a failure calls nothing here.
        if (task.isSuccess) {
            owner.onSuccess()
        }
    }

    private inner class DownloadTask : FileDownloadMasterTask() {

        lateinit var targetDir: DirectoryPath

        /**
         * Deletes entries in the master task's dir that start with fileName but carry another
         * version. For fileName "land" and version 3, "land_2.zip" yields "2" and is deleted,
         * while "land_3" is kept.
         */
        private fun purgeOldVersions() {
            val files = dir.listFiles() ?: return
            for (file in files) {
                val name = file.name

                print("file: " + file.name)

                if (name.indexOf(this@ZipDownloadTask.fileName) == 0) {
                    // Skips fileName and the one separator character after it, then keeps only the
                    // text before the first dot.
                    var versionIndexString = name.substring(this@ZipDownloadTask.fileName.length + 1)
                    val dotInd = versionIndexString.indexOf(".")
                    if (dotInd != -1) {
                        versionIndexString = versionIndexString.substring(0, dotInd)
                    }
                    val versionIndex = try {
                        versionIndexString.toInt()
                    } catch (e: NumberFormatException) {

                        val logger = Logger
                        val exception = IllegalStateException("Unexpected versionIndex, name=$name, versionIndexString=$versionIndexString")
                        // A name whose version part does not parse as a number is logged and left
                        // on disk.
                        logger.recordException(exception)
                        continue
                    }

                    if (this@ZipDownloadTask.version != versionIndex) {
                        print("old version file detected, name=" + name + ", purging...")

                        file.delete()
                    }
                }
            }
        }

        /**
         * Removes the downloaded zip and any partly filled fileName_version folder, then ends the
         * master task with a localized error.
         */
        private fun reportUnzipError(message: String, details: String) {
            severe("SpriteTreeServerLoadTask.unzipFiles(), $message, zipUrl=$resultFile, $details")

            val rf = checkNotNull(resultFile)
            rf.delete()

            val name = this@ZipDownloadTask.fileName + "_" + this@ZipDownloadTask.version
            val dir = DirectoryPath(this.dir.path, name)
            if (dir.exists()) {
                dir.delete()
            }

            val tr = RsError("error", LocaleManager.getString("Landscape load error"))
            errorFinish(tr)
        }

        private fun cleanup() {
            purgeOldVersions()
        }

        private fun unzipFiles(zipFile: DirectoryPath) {
            var fileCount = 0
            // The callback refuses to overwrite an existing file and counts each entry it accepts.
            val unzipResult = ZipFiles.extractZip(zipFile, targetDir) { outFileName ->
                val outFile = DirectoryPath(targetDir.path, outFileName)
                if (outFile.exists()) {
                    reportUnzipError("file already exists", "outFileName=$outFileName")
                    return@extractZip null
                }
                fileCount++
                outFileName
            }
            if (unzipResult != null) {
                reportUnzipError(checkNotNull(unzipResult.message), checkNotNull(unzipResult.internalMessage))
                return
            }

            val files = checkNotNull(targetDir.listFiles())
            // check throws unless the folder holds exactly the accepted number of files, so the
            // target folder must contain nothing but the extracted entries. The zip is deleted and
            // old versions purged only after this passes.
            check(files.size == fileCount)
            zipFile.delete()

            cleanup()
        }

        override fun tryLoadFromCache(): Boolean {
            val landscapeDirName = this@ZipDownloadTask.fileName + "_" + this@ZipDownloadTask.version
            var land = DirectoryPath(dir.path, landscapeDirName)
            // targetDir points at the primary folder first, so when both cache checks fail,
            // onComplete unzips into the primary location.
            targetDir = land
            // The primary copy counts only if it exists, is non-empty and, when requiredFiles is
            // set, holds each listed file.
            if (land.exists() && checkNotNull(land.listFiles()).isNotEmpty()) {
                if (this@ZipDownloadTask.requiredFiles != null) {
                    var foundAll = true
                    for (filename in this@ZipDownloadTask.requiredFiles!!) {
                        val f = DirectoryPath(land.path, filename)
                        if (!f.exists()) {
                            foundAll = false
                        }
                    }
                    if (foundAll) {
                        return true
                    }
                } else {
                    return true
                }
            }

            // Fall back to the extra load directory when the primary copy is missing or incomplete
            val extraDir = extraLoadDir
            // Without an extra directory there is no other copy: the primary one missed above.
            if (extraDir != null) {
                land = DirectoryPath(extraDir.path, landscapeDirName)
            }
            // The extra copy only has to exist and pass the requiredFiles check, and targetDir
            // moves to it only when it is accepted.
            if (extraDir != null && land.exists()) {
                if (this@ZipDownloadTask.requiredFiles != null) {
                    var foundAll = true
                    for (filename in this@ZipDownloadTask.requiredFiles!!) {
                        val f = DirectoryPath(land.path, filename)
                        if (!f.exists()) {
                            foundAll = false
                        }
                    }
                    if (!foundAll) {
                        return false
                    }
                }

                targetDir = land
                return true
            }

            return false
        }

        override fun onComplete() {
            val zipUrl = checkNotNull(resultFile)
            print("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $zipUrl")

            // On a first download the per-version folder does not exist yet, so it is created
            // before extraction.
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            unzipFiles(zipUrl)
        }
    }
}
