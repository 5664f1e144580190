package yo.lib.mp.model.landscape

import zip.ZipStorage
import text.StringUtils
import runtime.Clock
import app.json.JsonUtils
import app.locale.LocaleManager

import rs.core.print
import rs.core.severe
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FileSystem
import rs.core.file.StorageRoots
import rs.core.task.ScopedTask

import yo.lib.mp.model.storage.UrlContent

class LandscapeManifestDiskLoadTask(val parentUrl: String) : ScopedTask(Clock.scope()) {
    /**
     * Stays null unless the text parses into a JSON object; it then holds the sealed manifest.
     */
    var result: LandscapeManifest? = null
        private set

    override fun doRun() {
        print("LandscapeManifestDiskLoadTask.doStart(), url=$parentUrl")
        var manifestText: String? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        // Both prefixes are resolved the same way, through StorageRoots.
        val isUrl = StringUtils.startsWith(parentUrl, "file://") or StringUtils.startsWith(parentUrl, "document://")
        val isContentUrl = StringUtils.startsWith(parentUrl, "content://")
        val isAssetUrl = StringUtils.startsWith(parentUrl, "assets://")
        // A content URL that is not a directory is treated as a zip archive.
        if (isContentUrl) {
            if (UrlContent.isDirectory(parentUrl)) {
                val loadResult = UrlContent.loadTextFileAtContentUrl(parentUrl, "landscape.ywlj")
                manifestText = loadResult.path
                val error = loadResult.error
                if (error != null) {
                    severe("LandscapeManifestDiskLoadTask, UrlContent.loadTextFileAtContentUrl error: $error")
                    errorFinish(error)
                    return
                }
            } else {
                val loadResult = ZipStorage.loadTextFileAtContentUrl(parentUrl, "landscape.ywlj")
                val error = loadResult.error
                if (error != null) {
                    severe("LandscapeManifestDiskLoadTask, Zip.loadTextFileAtContentUrl error")
                    errorFinish(error)
                    return
                }
                manifestText = loadResult.path
            }
        } else
            if (isAssetUrl) {
                val parent = FileSystem.readText("$parentUrl/landscape.ywlj")
                manifestText = parent
            } else
                if (isUrl) {
                    // Likewise, a resolved path that is not a directory is opened as a zip
                    // archive.
                    var file = DirectoryPath(StorageRoots.resolvePath(parentUrl)) // the url's file
                    if (file.isDirectory()) {
                        val manifestFile = DirectoryPath(file, "landscape.ywlj")
                        // A missing file does not finish the task here. The code and message are
                        // kept, and the null-text check below reports them, so the error carries
                        // the code "fileNotFound".
                        if (!manifestFile.exists()) {
                            errorMessage = "File not found, path=" + manifestFile.path
                            errorCode = "fileNotFound"
                        } else {
                            manifestText = FileSystem.readText(manifestFile.path)
                        }
                    } else {
                        val loadResult = ZipStorage.loadTextFile(file, "landscape.ywlj")
                        val error = loadResult.error
                        if (error != null) {
                            severe("LandscapeManifestDiskLoadTask, Zip.loadTextFile(file, LandscapeInfo.MANIFEST_FILE_NAME) error")
                            errorFinish(error)
                            return
                        }
                        manifestText = loadResult.path
                    }
                } else {
                    val error = RsError("error", StringUtils.normalize("\n Unexpected scheme\n url: \"$parentUrl\"\n "))
                    severe("LandscapeManifestDiskLoadTask, unexpected scheme error")
                    errorFinish(error)
                    return
                }
        // Reached with null text after a missing directory manifest, or when a loader returns
        // neither text nor an error. In that case errorCode falls back to "error".
        if (manifestText == null) {
            severe("LandscapeManifestDiskLoadTask, text is null error")
            var error2 = RsError(errorCode ?: "error", LocaleManager.getString("Error"))
            error2.internalMessage = "text is null, $errorMessage"
            errorFinish(error2)
            return
        }
        try {
            // readJson returns null when parseObjectSafe finds no JSON object, and the task then
            // finishes with a plain manifest JSON error.
            result = readJson(manifestText)
            if (result == null) {
                severe("LandscapeManifestDiskLoadTask, Manifest JSON error")
                errorFinish(RsError("error", "Manifest JSON error"))
            }
        } catch (e: IllegalArgumentException) {
            // For content, asset or zip sources the task ends with a manifest JSON error.
            if (isUrl) {
                val file = DirectoryPath(StorageRoots.resolvePath(parentUrl))
                if (file.isDirectory()) {
                    val manifestFile = DirectoryPath(file.path, "landscape.ywlj")
                    if (manifestFile.exists()) {
                        print("LandscapeManifestDiskLoadTask", "delete badFile: " + manifestFile.path)
                        manifestFile.delete()
                    }
                }
                severe("LandscapeManifestDiskLoadTask, Manifest JSON error 2")
                val err = RsError("error", "Manifest JSON error: " + e.message)
                err.setLink("Verify Manifest text", "https://jsonformatter.curiousconcept.com")
                err.internalMessage = e.message + ", url=" + parentUrl
                errorFinish(err)
            } else {
                severe("LandscapeManifestDiskLoadTask, Manifest JSON error 2")
                val err = RsError("error", "Manifest JSON error: " + e.message)
                err.internalMessage = e.message + ", url=" + parentUrl
                errorFinish(err)
            }
        }
    }

    /**
     * Seals the manifest after reading it, so result is never handed out unsealed.
     */
    private fun readJson(jsonText: String): LandscapeManifest? {
        val json = JsonUtils.parseObjectSafe(jsonText) ?: return null
        return LandscapeManifest().also {
            it.readJson(json)
            it.seal()
        }
    }
}
