/*
 * Turns a bundled landscape's manifest JSON into a LandscapeInfo. It parses the manifest, turns
 * off pan-down, seals it and attaches it. localPath then points at the asset folder named by the
 * mapped id without its native prefix.
 */
package yo.lib.mp.model.landscape

import app.json.JsonUtils
import serial.JsonElements

/**
 * Used to read manifest json files of native (bundled) landscapes packed in the landscape assets folder.
 */
class NativeLandscapeDescription(var manifestJsonText: String) {

    fun createInfo(): LandscapeInfo {
        val manifestJson = JsonElements.toJsonObject(JsonUtils.parseElement(this.manifestJsonText))
        val manifest = LandscapeManifest()
        manifest.readJson(manifestJson)
        manifest.isPanDownAllowed = false
        manifest.seal()
        val landscapeId = JsonUtils.getString(manifestJson, "id") as String
        val info = LandscapeInfo(landscapeId)
        info.setManifest(manifest)
        // Example: com.yowindow.village2 maps to com.yowindow.village, the prefix is stripped, and
        // localPath becomes landscape/village. The prefix test is made on the original id.
        var newLandscapeId = NativeLandscapeIds.oldIdToNewId(landscapeId)
        if (landscapeId.indexOf("com.yowindow.") != -1) {
            newLandscapeId = newLandscapeId.substring("com.yowindow.".length)
        }
        info.localPath = ASSETS_PATH + "/" + newLandscapeId
        return info
    }

    companion object {
        private const val ASSETS_PATH = "landscape"
    }

}
