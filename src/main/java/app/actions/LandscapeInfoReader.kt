/*
 * Scans a zipped landscape package entry by entry until it reaches landscape.ywlj. It parses that
 * manifest JSON and wraps it in a LandscapeInfo keyed by the URI string.
 */
package app.actions

import android.net.Uri
import app.media.input.InputStreamHelper
import app.util.closeQuietly
import java.util.zip.ZipInputStream
import rs.core.severe
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo

class LandscapeInfoReader {
    fun readLandscapeInfo(streamHelper: InputStreamHelper, uri: Uri): LandscapeInfo? {
        var info: LandscapeInfo? = null
        var zipStream: ZipInputStream? = null
        try {
            zipStream = ZipInputStream(streamHelper.openStream(uri))
            var entry = zipStream.nextEntry
            // Stops at the first manifest entry. If no such entry exists, the result stays null.
            while (entry != null) {
                if (entry!!.getName() == "landscape.ywlj") {
                    val manifestJson = LandscapeManifestIo.loadJson(zipStream)
                    info = LandscapeInfo(uri.toString())
                    info!!.setManifest(manifestJson)
                    break
                }
                entry = zipStream.nextEntry
            }
        } catch (e: Exception) {
            severe(e)
            e.printStackTrace()
        } finally {
            closeQuietly(zipStream)
        }
        return info
    }
}
