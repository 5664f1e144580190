/*
 * Purges expired appdata files. It loads the expiration records, walks every file under the
 * appdata folder in the app files directory, and matches each file's relative path to a record by
 * prefix. Files whose record has expired, or that have no record, are queued. The queue goes to a
 * MoveFilesTask built from the files-dir appdata folder, the cache-root appdata folder and the
 * paths. The task completes at once when nothing is queued, otherwise when the move reports back.
 */
package yo.lib.mp.model.appdata

import app.database.AppdataFile
import files.MoveFilesTask
import java.io.File
import java.util.Arrays
import app.analytics.Logger
import platform.AppContext
import rs.core.file.StorageRoots
import rs.core.print
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.time.TimeUtils
import yo.core.options.GeneralOptions

class PurgeAppdataFilesTask: Task2() {
	var debugPurgeAll = false
	private var expiredEntities: ArrayList<AppdataFile>? = null

	private fun cleanExpiredEntities() {
		val now = TimeUtils.now()
		// Drops every record whose expiration has passed; does nothing before a list exists.
		val expiredEntities = expiredEntities ?: return
		val it = expiredEntities.iterator()
		while (it.hasNext()) {
			val entity = it.next()
			val expirationMs = TimeUtils.parseGmt(entity.expirationGmt)
			if (now > expirationMs) {
				it.remove()
			}
		}
	}

	override fun doStart() {
		loadAppdataFileEntities()
	}

	private fun deepCollectFiles(file: File, list: ArrayList<File>) {
		// The filter collects files itself and always returns false; directories are walked
		// recursively and only non-directories are added.
		file.listFiles { dir,name ->
			if(name == null) return@listFiles false
			val child = File(dir,name)
			if (child.isDirectory) {
				deepCollectFiles(child,list)
			}
			else {
				list.add(child)
			}
			false
		}
	}

	private val onMoveFiles = object : Task2.FinishCallback {
		override fun onFinish(event: TaskEvent) {
			val task = event.task as MoveFilesTask
			val status = task.okCopyFiles
			// On a failed copy the paths are logged and the task still completes, without pruning
			// the record list.
			if (!status) {
				Logger.apply {
					addValue("copiedFiles", Arrays.toString(task.paths))
					logException(Exception("Failed to copy files"))
				}
				done()
			}
			else {
				val ok = task.isSuccess
				val srcDir = task.srcDir
				val dstDir = task.dstDir
				val paths = task.paths.joinToString("\n")
				print(
					"""
    PurgeAppdataFilesTask. Files moved, okCopyFiles=${status}, ok=$ok
    srcDir=$srcDir
    dstDir=$dstDir
    paths=$paths
    """.trimIndent()
				)
				cleanExpiredEntities()
				done()
			}
		}
	}

	private fun loadAppdataFileEntities() {
		val task = LoadAppdataFileEntities()
		task.onFinishCallback = object : Task2.FinishCallback {
			override fun onFinish(event: TaskEvent) {
				onFileEntitiesReady(task.entities)
			}
		}
		task.start()
	}

	internal fun onFileEntitiesReady(fileEntities: List<AppdataFile>) {
		val context = AppContext.instance.getContext()
		val now = TimeUtils.now()
		val cacheDir = File(context.filesDir, AppdataServer.LOCAL_DIR_NAME)
		val files = ArrayList<File>()
		deepCollectFiles(cacheDir, files)
		val filesToDelete = ArrayList<String>()
		print("Purging AppData files...")
		val parentPath = cacheDir.path
		for (file in files) {
			val path = file.path
			if (!path.startsWith(parentPath)) {
				Logger.apply {
					addValue("path", path)
					addValue("parentPath", parentPath)
					throw IllegalStateException("path doesn't start with parentPath")
				}
			}
			// The +1 skips the separator: files/appdata/landscape/a.png becomes landscape/a.png.
			var relativePath = file.path.substring(cacheDir.path.length + 1)
			var included = false
			val validFileEntities = ArrayList<AppdataFile>()
			for (fileEntity in fileEntities) {
				val fileEntityPath = fileEntity.filePath
				// Matches when either path is a prefix of the other, and the first such record
				// decides. A file above the record's path counts as included but is never treated
				// as expired.
				if (relativePath.startsWith(fileEntityPath) || fileEntityPath.startsWith(relativePath)) {
					included = true
					val expirationTime = TimeUtils.parseGmt(fileEntity.expirationGmt)
					// debugPurgeAll treats every matched record as expired.
					val expired = now > expirationTime || debugPurgeAll
					if (!relativePath.startsWith(fileEntityPath)) break
					if (expired) {
						validFileEntities.add(fileEntity)
						print("$relativePath expired")
						// A file inside a recorded directory, such as landscape/a.png under record
						// landscape, queues the record path once, so the whole directory is
						// handled; an exact match queues the file itself.
						if (relativePath.startsWith("$fileEntityPath/")) {
							if (!filesToDelete.contains(fileEntityPath)) filesToDelete.add(fileEntityPath)
						}
						else {
							filesToDelete.add(relativePath)
						}
					} else print("$relativePath expires in ${(expirationTime - now) / 8.64E7f} days")
					break
				}
			}
			expiredEntities = validFileEntities
			// Files with no matching record are logged and queued as well.
			if (!included && !filesToDelete.contains(relativePath)) {
				Logger.apply {
					addValue("relativePath", relativePath)
					setIntKey("installVersionCode", GeneralOptions.instance.installVersionCodeInt)
					logException(Exception("file entity not found"))
				}
				print("$relativePath file missing in records")
				filesToDelete.add(relativePath)
			}
		}

		if (filesToDelete.size == 0) {
			print("No files to purge. Done.")
			done()
			return
		}
		val dstDir = File(context.filesDir, AppdataServer.LOCAL_DIR_NAME)
		val srcDir = File(StorageRoots.instance.cacheRootPath(), AppdataServer.LOCAL_DIR_NAME)
		val paths = filesToDelete.toTypedArray()
		val task = MoveFilesTask(dstDir, srcDir, paths)
		task.onFinishCallback = onMoveFiles
		task.start()
	}
}
