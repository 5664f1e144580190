/*
 * Holds one view of a landscape: its id, optional water settings and an optional manifest, tied to
 * its LandscapeInfo. Content arrives from JSON through readJson, from a manifest through
 * setManifest, or from another view through setContent or copy. writeJson writes back only id and
 * water. setContent, copy and setManifest call assertThread from SealableThreadNode, and
 * setManifest also calls assertSeal.
 */
package yo.lib.mp.model.landscape

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.thread.SealableThreadNode
import app.time2.NameHashes.NameHasher

class LandscapeViewInfo(val landscapeInfo: LandscapeInfo) : SealableThreadNode() {

    @JvmField
    var hasManifest: Boolean = false
    private lateinit var _manifest: LandscapeViewManifest

    /**
     * Throws if no manifest has been set, so check hasManifest first.
     */
    val manifest: LandscapeViewManifest
        get() = _manifest

    var id: String? = null

    var water: WaterInfo? = null

    fun copy(landscapeInfoCopy: LandscapeInfo): LandscapeViewInfo {
        assertThread()
        val result = LandscapeViewInfo(landscapeInfoCopy)
        result.setContent(this)
        // result.hasManifest follows the source view, so a source with a manifest copied onto an
        // info copy without one throws here.
        if (landscapeInfoCopy.hasManifest != result.hasManifest) {
            throw IllegalStateException("Manifest missing")
        }
        return result
    }

    fun invalidate() {
        landscapeInfo.invalidateAll()
    }

    fun isNight(): Boolean {
        return ID_NIGHT == id
    }

    fun readJson(node: JsonObject) {
        id = JsonUtils.getString(node, "id")
        val waterNode = JsonUtils.getObject(node, "water")
        if (waterNode != null) {
            // An existing WaterInfo is reused, so readJson updates it in place; a new one is
            // created with this view as owner.
            if (water == null) {
                water = WaterInfo(this)
            }
            water!!.readJson(waterNode)
        }
    }

    fun setContent(other: LandscapeViewInfo) {
        assertThread()
        this.id = other.id
        // A source without a manifest leaves this view's manifest and hasManifest unchanged.
        if (other.hasManifest) {
            setManifest(other.manifest)
        }
        if (other.water != null) {
            if (water == null) {
                water = other.water!!.copy(this)
            } else {
                water!!.setContent(other.water!!)
            }
        } else {
            // Unlike the manifest, water is cleared when the source has none.
            water = null
        }
    }

    fun setManifest(value: LandscapeViewManifest) {
        assertThread()
        assertSeal()
        _manifest = value
        hasManifest = true
        val manifestWater = manifest.water
        // The id is taken from the manifest only when the manifest has water; otherwise the id
        // stays as it was.
        if (manifestWater != null) {
            id = manifest.id
            if (water == null) {
                water = WaterInfo(this)
            }
            water!!.config = manifestWater
        }
    }

    override fun toString(): String {
        val json = LinkedHashMap<String, JsonElement>()
        writeJson(json)
        // Reads manifest, so this throws when hasManifest is false.
        return JsonUtils.encodeOrNullLiteral(JsonObject(json)) + "\nmanifest...\n" + manifest
    }

    fun writeJson(json: MutableMap<String, JsonElement>) {
        JsonUtils.putString(json, "id", id)
        // No "water" key is written when water is null, and the manifest is never written.
        if (water != null) {
            water!!.writeJson(JsonUtils.instance.putNewObject(json, "water"))
        }
    }

    companion object {
        @JvmField
        var ID_NIGHT = "night"
    }
}
