package app.file

import platform.AppContext
import rs.core.file.DirectoryPath
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * The path as a java.io.File.
 */
internal val DirectoryPath.file: File
    get() = this

/**
 * Opens the file, or the asset for an "assets://" path (File keeps it as "assets:/..."); null when
 * it cannot be opened.
 */
internal fun DirectoryPath.openInputStream(): InputStream? {
    return try {
        if (path.startsWith("assets:/")) {
            AppContext.getContext().assets.open(path.removePrefix("assets:/").trimStart('/'))
        } else {
            FileInputStream(this)
        }
    } catch (e: IOException) {
        null
    }
}
