/*
 * Looks up Storage Access Framework documents by name or by URI. Name lookups try an exact
 * findFile first and then scan the children case-insensitively, keeping only files or only
 * directories. URI lookups resolve the document path, map its parent folder to a landscape storage
 * directory and look the file up by name there.
 */
package app.storage2

import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import platform.AppContext
import rs.core.p
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.util.Locale

object DocumentFinder {
    private fun findChildInDir(dir: DocumentFile, name: String, matchFile: Boolean): DocumentFile? {
        p("DocumentFileUtil.find(), name=$name")

        // findFile matches any child type, so this exact hit is returned even when matchFile would
        // reject it.
        val directMatch = dir.findFile(name)
        if (directMatch != null) {
            p("found")
            return directMatch
        }

        // The fallback compares lowercased names on both sides, so it matches regardless of the
        // casing the caller passes.
        val files = dir.listFiles()
        p("looking in files...")
        for (file in files) {
            p("foundFile.name=${file.getName()}")
            if (file.isFile() != matchFile) continue
            if (file.getName()?.lowercase(Locale.getDefault()) == name.lowercase(Locale.getDefault())) {
                p("found file")
                return file
            }
        }
        p("looking in files finished, nothing found for $name in ${dir.getUri()}")

        return null
    }

    fun findFileInDir(dir: DocumentFile, name: String): DocumentFile? {
        return findChildInDir(dir, name, matchFile = true)
    }

    fun findDirectoryInDir(dir: DocumentFile, name: String): DocumentFile? {
        return findChildInDir(dir, name, matchFile = false)
    }

    fun findFileByUri(uri: Uri): DocumentFile? {
        val context = AppContext.getContext()
        // DocumentsContract.findDocumentPath needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            p("File not found because version is below Android O")
            return null
        }
        val contentResolver = context.contentResolver
        val path = DocumentsContract.findDocumentPath(contentResolver, uri)
        val paths = path?.path
        if (paths == null) {
            p("DocumentsContract.findDocumentPath() returns null for $uri")
            return null
        }
        if (paths.isEmpty()) {
            p("File not found because paths is empty for $uri")
            return null
        }
        // The parent folder is second to last in the path list, so at least two entries are
        // needed; a single entry gives -1.
        val storageDirIndex = paths.size - 2
        if (storageDirIndex < 0) {
            p("File not found because (storageDirIndex < 0), storageDirIndex=$storageDirIndex, paths.size=${paths.size}")
            if (paths.size > 0) {
                p("paths[0]=${paths[0]}")
            }
            return null
        }
        // Example: paths ending "a/Dir", "a/Dir/f" give storage folder Dir and file f; Dir must
        // match a StorageDirType value or the result is null.
        val storageDirName = paths[storageDirIndex].substringAfterLast("/")
        val filePath = paths.last().substringAfterLast("/")
        val storageDirType = LandscapeStorage.StorageDirType.fromValue(storageDirName)
        if (storageDirType == null) return null
        val landscapeStorage = YoStorage.landscapeStorage
        val storageDir = landscapeStorage.findOrCreateDir(storageDirType)
        if (storageDir == null) return null
        // The file is looked up in the app's own directory of that type, not through the given
        // URI.
        return findFileInDir(storageDir, filePath)
    }

    fun findFileByUrl(urlString: String): DocumentFile? {
        val uri = Uri.parse(urlString)
        return findFileByUri(uri)
    }

    fun listFilesWithExtension(dir: DocumentFile, extension: String): List<DocumentFile> {
        val result = mutableListOf<DocumentFile>()
        val files = dir.listFiles() ?: return result
        // extension is given without its dot, and matching is case-sensitive, so "jpg" skips
        // "A.JPG".
        val stringExtension = ".$extension"
        for (file in files) {
            if (file.isDirectory() || !file.isFile()) continue
            // A file with a null name throws here.
            val name: String = file.getName()!!
            if (name.endsWith(stringExtension)) {
                result += file
            }
        }
        return result
    }

    fun findOrCreateChild(parentDir: DocumentFile, name: String): DocumentFile? {
        // Tries an exact match of any type, then a case-insensitive directory match, then a new
        // directory; the result is null when creation fails.
        return (parentDir.findFile(name)
            ?: parentDir.listFiles().firstOrNull {
                it.isDirectory() && it.getName()!!.lowercase(Locale.getDefault()) == name.lowercase(Locale.getDefault())
            }
            ?: parentDir.createDirectory(name))
    }
}
