/*
 * Models one landscape entry shown inside a category: its identity, lock and download state,
 * title, thumbnail and display flags, with optional loaded LandscapeInfo. copy builds a new
 * instance that carries the display fields. toJsonObject and fromJson map the persisted fields to
 * and from JSON, with defaults for missing keys, and CategoryViewItem nests these objects in its
 * own JSON. Identity rests on landscapeId, which drives the hash and gates equals.
 */
package app.organizer

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.landscape.LandscapeInfo

open class LandscapeViewItem internal constructor(var category: String, var landscapeId: String) {
    var isDownloaded = false
    var hasNightView = false
    var hasThumbnail = false
    /**
     * Null means the count is unknown; toJsonObject then leaves the key out and fromJson keeps it
     * null, so absence survives a round trip.
     */
    var downloads: Long? = null

    /**
     * isSelected is still written by toJsonObject and restored by fromJson, so it does persist
     * through this JSON path.
     */
    @Transient
    var isSelected = false

    @Transient
    var info: LandscapeInfo? = null

    @Transient
    var isLoadingManifest = false

    @Transient
    var isUpdating = false
    var showTitle = false
    var title: String? = null
    var isLockable = false
    var unlocked = false
    var thumbnailUrl: String? = null
    var supportsActionMode = false
    var isNew = false
    var isPremium = false
    var isStub = false
    var needsLoading = false
    var showComments = true
    var timestamp: Long = 0
    /**
     * Defaults to the landscape id; fromJson also falls back to the id when shortId is absent.
     */
    var shortId: String = landscapeId

    /**
     * Builds with this class's own constructor, so copying a subclass such as
     * NearLandscapeViewItem yields a plain LandscapeViewItem, and info starts as null.
     */
    fun copy(): LandscapeViewItem {
        val result = LandscapeViewItem(category, landscapeId)
        result.hasNightView = hasNightView
        result.downloads = downloads
        result.isSelected = isSelected
        result.showTitle = showTitle
        result.title = title
        result.isLockable = isLockable
        result.unlocked = unlocked
        result.thumbnailUrl = thumbnailUrl
        result.supportsActionMode = supportsActionMode
        result.isNew = isNew
        result.isPremium = isPremium
        result.shortId = shortId
        result.showComments = showComments
        result.isStub = isStub
        result.timestamp = timestamp
        result.needsLoading = needsLoading
        return result
    }

    /**
     * False when no LandscapeInfo has been attached yet, so callers need not null-check info.
     */
    val hasManifest: Boolean
        get() = info?.hasManifest ?: false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeViewItem) return false
        // The hash is landscapeId's, so unequal hashes mean different ids and stop the check
        // before the field comparisons.
        if (hashCode() != other.hashCode()) return false
        if (category != other.category) return false
        if (title != other.title) return false
        if (isPremium != other.isPremium) return false
        if (isNew != other.isNew) return false
        if (thumbnailUrl != other.thumbnailUrl) return false
        if (isStub != other.isStub) return false
        if (needsLoading != other.needsLoading) return false
        if (landscapeId != other.landscapeId) return false
        // When both infos are loaded, the result rests on their ids; otherwise landscapeId has
        // already matched above, so the items count as equal.
        return if (info != null && other.info != null) {
            info?.id == other.info?.id
        } else landscapeId == other.landscapeId
    }

    override fun hashCode(): Int {
        return landscapeId.hashCode()
    }

    override fun toString(): String {
        return "LandscapeViewItem: cat=$category id=$landscapeId, unlocked=$unlocked, isStub=$isStub"
    }


    /**
     * Returns the object rather than text, so CategoryViewItem can place it in its items array
     * before encoding.
     */
    fun toJsonObject(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "landscapeId", landscapeId)
        JsonUtils.putString(map, "category", category)
        JsonUtils.putBoolean(map, "hasNightView", hasNightView)
        if (downloads != null) {
            JsonUtils.putLong(map, "downloads", downloads!!)
        }
        JsonUtils.putBoolean(map, "isSelected", isSelected)
        JsonUtils.putBoolean(map, "showTitle", showTitle)
        JsonUtils.putString(map, "title", title)
        JsonUtils.putBoolean(map, "isLockable", isLockable)
        JsonUtils.putBoolean(map, "unlocked", unlocked)
        JsonUtils.putString(map, "thumbnailUrl", thumbnailUrl)
        JsonUtils.putBoolean(map, "supportsActionMode", supportsActionMode)
        JsonUtils.putBoolean(map, "isNew", isNew)
        JsonUtils.putBoolean(map, "isPremium", isPremium)
        JsonUtils.putString(map, "shortId", shortId)
        JsonUtils.putBoolean(map, "showComments", showComments)
        JsonUtils.putBoolean(map, "isStub", isStub)
        JsonUtils.putLong(map, "timestamp", timestamp)
        JsonUtils.putBoolean(map, "needsLoading", needsLoading)
        return JsonObject(map)
    }

    /**
     * Encodes the same object that toJsonObject builds, for storing a single item as text.
     */
    fun toJsonString(): String {
        return JsonUtils.encodeOrNullLiteral(toJsonObject())
    }

    companion object {
        fun fromJson(jsonString: String): LandscapeViewItem = fromJsonString(jsonString)

        fun fromJsonString(jsonString: String): LandscapeViewItem {
            val json = JsonUtils.parseElement(jsonString)
            return fromJson(json)
        }

        /**
         * landscapeId and category are required, and checkNotNull throws IllegalStateException
         * without them. Each other key falls back to its field's initial value; for example, a
         * missing showComments reads as true.
         */
        fun fromJson(json: JsonElement): LandscapeViewItem {
            val id = checkNotNull(JsonUtils.getString(json, "landscapeId"))
            val category = checkNotNull(JsonUtils.getString(json, "category"))
            val result = LandscapeViewItem(category, id)
            result.hasNightView = JsonUtils.getBoolean(json, "hasNightView", false)
            // downloads is set only when the key exists, so a missing key keeps null rather than
            // becoming 0.
            if (JsonUtils.containsKey(json, "downloads")) {
                result.downloads = JsonUtils.getLongOr(json, "downloads", 0L)
            }
            result.isSelected = JsonUtils.getBoolean(json, "isSelected", false)
            result.showTitle = JsonUtils.getBoolean(json, "showTitle", false)
            result.title = JsonUtils.getString(json, "title")
            result.isLockable = JsonUtils.getBoolean(json, "isLockable", false)
            result.unlocked = JsonUtils.getBoolean(json, "unlocked", false)
            result.thumbnailUrl = JsonUtils.getString(json, "thumbnailUrl")
            result.supportsActionMode = JsonUtils.getBoolean(json, "supportsActionMode", false)
            result.isNew = JsonUtils.getBoolean(json, "isNew", false)
            result.isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            result.shortId = JsonUtils.getStringOr(json, "shortId", id)
            result.showComments = JsonUtils.getBoolean(json, "showComments", true)
            result.isStub = JsonUtils.getBoolean(json, "isStub", false)
            result.timestamp = JsonUtils.getLongOr(json, "timestamp", 0L)
            result.needsLoading = JsonUtils.getBoolean(json, "needsLoading", false)
            return result
        }
    }
}
