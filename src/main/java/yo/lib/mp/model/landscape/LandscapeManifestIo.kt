/*
 * Parses a manifest from a stream's text; if no JSON object results, it returns an unread,
 * unsealed manifest holding only the constructor's default view.
 */
package yo.lib.mp.model.landscape

import java.io.InputStream

import app.json.JsonUtils

import rs.core.file.FileUtils
object LandscapeManifestIo {
    @JvmStatic
    fun loadJson(stream: InputStream): LandscapeManifest {
        val json = JsonUtils.parseObjectSafe(FileUtils.readText(stream))
        val result = LandscapeManifest()
        json?.let {
            result.readJson(it)
            result.seal()
        }
        return result
    }
}
