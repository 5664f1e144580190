/*
 * Tracks the SAF tree root chosen by the user, kept as a URI string in
 * GeneralOptions.storageYoWindowFolder. Under that root it resolves a YoWindow directory holding
 * "my" and "imported" subdirectories. initializeWithUri takes permission for a new root and stores
 * it, forgetCurrentStorageFolder clears it, and both dispatch a major change through
 * LandscapeStorageNotifier on success. initDirs finds or creates the three directories and caches
 * them in storageFiles, which getDir reads; findOrCreateDir and checkDirType refresh or fall back
 * on that cache.
 */
package yo.lib.mp.model.landscape.saf

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.analytics.Analytics2
import app.storage2.DocumentFinder
import app.util.IntentUtils
import app.analytics.Logger
import permissions.SafPermissions
import platform.AppContext
import rs.core.p
import rs.core.severe
import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class LandscapeStorage: LandscapeStorageAccess() {
    /**
     * value is the directory name on disk; fromValue returns null for an unknown name, while the
     * companion fromString throws instead.
     */
    enum class StorageDirType(val value: String) {
        YOWINDOW("YoWindow"),
        MY("my"),
        IMPORTED("imported");

        companion object {
            fun fromValue(value: String) : StorageDirType? = values().find { it.value == value }
        }
    }

    private class StorageFiles {
        var yoWindowDir: DocumentFile? = null
        var authorDir: DocumentFile? = null
        var importedDir: DocumentFile? = null
    }

    private val context: Context = AppContext.getContext()
    /**
     * Only decides whether initDirs logs the root URI; initDirs does its full work on every call
     * regardless of this flag.
     */
    private var isDirectoriesInitialized = false
    /**
     * Holds the last successful initDirs result; it is not reset when the root is forgotten or
     * when a later initDirs fails.
     */
    private var storageFiles: StorageFiles? = null

    /**
     * The check is a substring match, so any document URI containing the directory's URI string
     * counts as being of that type.
     */
    fun checkDirType(uri: String, type: StorageDirType): Boolean {
        GeneralOptions.instance.storageYoWindowFolder ?: return false
        // Uses the cached directory first and runs initDirs only when nothing is cached yet.
        val dir = getDir(type) ?: findOrCreateDir(type) ?: return false
        return uri.contains(dir.uri.toString())
    }

    override fun forgetCurrentStorageFolder() {
        // Does nothing when no root is stored; otherwise it clears the option before releasing the
        // permission and notifying listeners.
        val uriString = getStorageUri() ?: return
        p(LOG_TAG, "forgetCurrentStorageFolder: $uriString")
        GeneralOptions.instance.storageYoWindowFolder = null
        isDirectoriesInitialized = false
        SafPermissions.releasePermission(context, Uri.parse(uriString))
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    override fun getStorageUri(): String? {
        val options = GeneralOptions.instance
        if (options.storageYoWindowFolder == null) return null
        return options.storageYoWindowFolder
    }

    /**
     * @param uri the URI string to the storage root
     */
    @SuppressLint("NewApi")
    override fun initializeWithUri(uri: String) {
        Analytics2.checkThread()
        val uri1 = Uri.parse(uri)
        SafPermissions.takePermission(context, uri1)
        // The stored value is the DocumentFile's tree URI string; if fromTreeUri returns null, the
        // option keeps its earlier value and initDirs works against that.
        val rootDir = DocumentFile.fromTreeUri(context, uri1)
        if (rootDir != null) {
            GeneralOptions.instance.storageYoWindowFolder = rootDir.uri.toString()
        }
        isDirectoriesInitialized = false
        val files = initDirs()
        // On failure the option is cleared and the permission released, and no change is
        // dispatched.
        if (files == null) {
            severe("initializeWithUri: can not access storage dir")
            GeneralOptions.instance.storageYoWindowFolder = null
            SafPermissions.releasePermission(context, uri1)
            return
        }
        LandscapeStorageNotifier.INSTANCE.dispatchMajorChange()
    }

    override fun isInitialized(): Boolean {
        if (!YoStorage.isSafAvailable()) return false
        val options = GeneralOptions.instance
        // Counts as initialized only when SAF is available, a root is stored and permission for it
        // is still held.
        val rootUri = options.storageYoWindowFolder?.let { Uri.parse(options.storageYoWindowFolder)} ?: return false
        return SafPermissions.hasPermission(context, rootUri)
    }

    override fun isStorageDirAvailable(): Boolean {
        if (!isInitialized()) return false
        // May create the YoWindow, my and imported directories as a side effect.
        return findOrCreateDir(StorageDirType.YOWINDOW) != null
    }

    override fun isUsingPrimaryStorageRoot(): Boolean {
        val options = GeneralOptions.instance
        if (options.storageYoWindowFolder == null) return false
        // Example: a stored value ending in "tree/primary%3A/document/primary%3A" decodes to
        // "tree/primary:/document/primary:", which is rewritten to end in "root/primary" before it
        // is compared with IntentUtils.getInitialUri.
        val uriString = decode(checkNotNull(options.storageYoWindowFolder))
        val primaryRootUri = Uri.parse(
            uriString.replace(
                "tree/primary:/document/primary:",
                "root/primary"
            )
        )
        return primaryRootUri == IntentUtils.getInitialUri(AppContext.getContext())
    }

    private fun getDir(type: StorageDirType): DocumentFile? {
        val files = storageFiles ?: return null
        return when (type) {
            StorageDirType.YOWINDOW -> files.yoWindowDir
            StorageDirType.MY -> files.authorDir
            StorageDirType.IMPORTED -> files.importedDir
        }
    }

    private fun initDirs(): StorageFiles? {
        val res = StorageFiles()
        val rootUriString = getStorageUri() ?: return null
        if (!isDirectoriesInitialized) p(LOG_TAG, "initDirs: $rootUriString")
        val rootDir = DocumentFile.fromTreeUri(context, Uri.parse(rootUriString))
        if (rootDir == null) {
            severe("Problem opening root dir document file")
            return null
        }
        // If the chosen folder is itself named YoWindow, it is used directly instead of nesting a
        // second YoWindow inside it.
        if (rootDir.name == StorageDirType.YOWINDOW.value) {
            res.yoWindowDir = rootDir
            p(LOG_TAG, "initDirs: using root dir as YoWindow folder")
        } else {
            res.yoWindowDir = DocumentFinder.findOrCreateChild(rootDir, StorageDirType.YOWINDOW.value)
            if (res.yoWindowDir == null) {
                severe("Error creating YoWindow dir (mkdir)")
                return null
            }
        }
        val yoWindowDir = res.yoWindowDir ?: return null
        res.authorDir = DocumentFinder.findOrCreateChild(yoWindowDir, StorageDirType.MY.value)
        res.importedDir = DocumentFinder.findOrCreateChild(yoWindowDir, StorageDirType.IMPORTED.value)
        // Both subdirectories are required; if either is missing, the cache is left unchanged and
        // null is returned.
        if(res.authorDir == null || res.importedDir == null) {
            val log = Logger
            // Logs each directory URI, or the text "null" for a missing one, before failing.
            log.w("my_dir", res.authorDir?.uri.toString())
            log.w("imported_dir", res.importedDir?.uri.toString())
            severe("Failed to find or create a landscape dir")
            return null
        }
        isDirectoriesInitialized = true
        storageFiles = res
        return res
    }

    /**
     * Runs initDirs on every call, so the cache is refreshed and missing directories are recreated
     * before the lookup.
     */
    fun findOrCreateDir(dirType: StorageDirType): DocumentFile? {
        initDirs() ?: return null
        return getDir(dirType)
    }


    companion object {
        const val LOG_TAG = "AuthorLandscape.LandscapeStorage"

        /**
         * UTF-8 is always supported on the JVM, so the fallback of returning the input unchanged
         * is only a formality.
         */
        fun decode(s: String): String {
            return try {
                URLDecoder.decode(s, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                s
            }
        }

        fun fromString(value: String): StorageDirType {
            StorageDirType.values().forEach {
                if (it.value == value) return it
            }
            throw IllegalArgumentException("Unknown value $value")
        }
    }
}
