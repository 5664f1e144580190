package app.storage

import android.net.Uri
import platform.AppContext
import rs.core.severe
import rs.core.task.ScopedTask
import runtime.Clock
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Packs a landscape kept as a folder into one landscape file for sharing: a zip of the folder's
 * files (manifest, photo, mask), named after the folder with the landscape extension, in the cache
 * directory. outputFile is that file once the task has finished, or null when packing failed.
 */
class ZipTask(private val landscapeInfo: LandscapeInfo) : ScopedTask(Clock.taskScope()) {
    var outputFile: File? = null
        private set

    override fun doRun() {
        val id = landscapeInfo.id
        val dir = File(if (id.startsWith("file://")) checkNotNull(Uri.parse(id).path) else id)
        val file = File(AppContext.context.cacheDir, dir.name + ".yla")
        try {
            ZipOutputStream(FileOutputStream(file)).use { zip ->
                for (child in dir.listFiles() ?: emptyArray()) {
                    if (!child.isFile) continue
                    zip.putNextEntry(ZipEntry(child.name))
                    child.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            outputFile = file
        } catch (e: IOException) {
            severe(e)
        }
    }
}
