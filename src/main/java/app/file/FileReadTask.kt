package app.file

import app.locale.LocaleManager
import platform.AppContext
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.severe
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class FileReadTask(private val path: String) : ClockLayoutBuilder() {

    val data: ByteArray?
        get() = bytes

    override fun doRun() {
        val bytes: ByteArray?
        try {
            if (path.startsWith("assets://")) {
                val relativePath = path.substring(9)
                // "assets://<zip>:<entry>" addresses an entry inside a zipped asset
                val list = relativePath.split(":").toTypedArray()
                // Exactly one colon selects a zip entry. With no colon or several, the whole
                // string is opened as a plain asset path.
                if (list.size == 2) {
                    val dir = DirectoryPath("assets://" + list[0])
                    bytes = ZipFiles.readZipEntryBytes(dir, list[1])
                } else {
                    val inputStream: InputStream = AppContext.getContext().assets.open(relativePath)
                    bytes = inputStream.readBytes()
                }
            } else {
                val fileInputStream = FileInputStream(path)
                bytes = fileInputStream.readBytes()
            }
            onBytesLoaded(bytes)
        } catch (e: IOException) {
            severe("File not found \"$path\"")
            val filePath = path
            val message = "File not found \"$filePath\""
            val tr = RsError("error", LocaleManager.getString("Error"), message)
            errorFinish(tr)
        }
    }
}
