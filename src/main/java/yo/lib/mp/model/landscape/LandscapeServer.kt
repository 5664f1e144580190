/*
 * Builds landscape server urls, local cache directories and file download tasks from landscape
 * ids. A full id is cut to a short id by PathUtils.extractShortId. That short id keys both the
 * remote file url (LANDSCAPE_BASE_URL + "/" + shortId + "/" + fileName) and the cache folder under
 * the storage cache root. The url properties are recomputed on each read from StoreConfig's
 * domain. defaultParams is lateinit and must be assigned before addBaseParams runs.
 */
package yo.lib.mp.model.landscape

import util.ParamMap
import app.model.StoreConfig
import rs.core.file.DirectoryPath
import rs.core.file.FileDownloadTask
import rs.core.file.PathUtils
import rs.core.file.StorageRoots

object LandscapeServer {
    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(landscapeId: String): DirectoryPath {
        // parseShortId throws IllegalStateException when PathUtils finds no short id, so an id
        // without one never yields a directory.
        val shortId: String = LandscapeServer.parseShortId(landscapeId)
        return DirectoryPath(LandscapeServer.resolveCachePath(shortId))
    }

    @JvmStatic
    fun isLandscapeCommentoUrl(url: String?): Boolean {
        if (url == null) return false
        // The url must pass isLandscapeUrl and also contain "#commento" anywhere in it.
        return isLandscapeUrl(url) && url.contains("#commento")
    }

    @JvmStatic
    fun isLandscapeUrl(url: String?): Boolean {
        if (url == null) return false
        // Accepts the configured landscape domain over http or https, and the fixed
        // landscape.skyapp.example host over either scheme; startsWith is case sensitive.
        return url.startsWith("$SCHEME$LANDSCAPE_DOMAIN")
                || url.startsWith("https://$LANDSCAPE_DOMAIN")
                || url.startsWith("http://landscape.skyapp.example")
                || url.startsWith("https://landscape.skyapp.example")
    }

    @JvmStatic
    fun parseShortId(fullId: String): String {
        return PathUtils.extractShortId(fullId)
                ?: throw IllegalStateException("Required value was null.")
    }

    fun createFileDownloadTask(landscapeId: String, fileName: String): FileDownloadTask {
        val uri = createFileDownloadUri(landscapeId, fileName)
        // Pairs the remote url with the cache directory of the same short id.
        val dir = getLandscapeDirForRemoteLandscape(landscapeId)
        return FileDownloadTask(uri, dir)
    }

    fun createFileDownloadUri(landscapeId: String, fileName: String): String {
        return LandscapeServer.resolvePhotoFileUrl(parseShortId(landscapeId), fileName)
    }

    @JvmStatic
    fun getCachePath(): String {
        return StorageRoots.instance.getCacheRoot() + "/" + LandscapeServer.LOCAL_LANDSCAPE_ROOT_PATH
    }

    @JvmStatic
    fun getShortId(landscapeId: String): String {
        // Keeps everything after the last slash, e.g. "http://landscape.../l/634" gives "634", as the
        // callers need for the landscape's urls; a native id (no slash, the random landscape's
        // default before its first pick) is its own short id.
        val index = landscapeId.lastIndexOf("/")
        return landscapeId.substring(index + 1)
    }

    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String {
        return LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId + "/" + fileName
    }

    @JvmStatic
    fun resolveFenneRenId(shortId: String): String {
        return "http://landscape.skyapp.example/l/$shortId"
    }


    val LANDSCAPE_DOMAIN: String
        get() = "landscape." + StoreConfig.getDomain()

    val URL: String
        get() = SCHEME + LANDSCAPE_DOMAIN

    val RANDOMISE_LANDSCAPE_SCRIPT_URL: String
        get() = LandscapeServer.URL + "/api/randomize_landscape"

    val LANDSCAPE_BASE_URL: String
        get() = LandscapeServer.URL + "/l"


    @JvmStatic
    fun resolveCachePath(shortId: String): String {
        return LandscapeServer.getCachePath() + "/" + shortId
    }


    @JvmStatic
    fun resolvePhotoThumbnailUrl(shortId: String): String {
        return LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId + "/" + LandscapeServer.THUMB_FILE_NAME
    }

    fun addBaseParams(inputUrl: String): String {
        var url: String = inputUrl
        for (key in defaultParams.keys()) {
            val name = key as String
            val value = defaultParams.get(name) as String
            var separator = "?"
            // This is checked again on each pass, so only the first appended pair gets "?". For
            // example, "u" with a=1 and b=2 gives "u?a=1&b=2".
            if (url.contains("?")) {
                separator = "&"
            }
            url = "" + url + separator + name + ("=" + value)
        }
        return url
    }

    fun createNativeLandscapeCoverDownloadUri(shortId: String): String {
        return "http://appdata." + StoreConfig.getDomain() + "/landscape/cover/" + shortId + ".jpg"
    }


    private const val LOCAL_LANDSCAPE_ROOT_PATH = "landscape"

    private const val THUMB_FILE_NAME = "thumb.jpg"

    const val SCHEME = "http://"

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var defaultParams: ParamMap
}
