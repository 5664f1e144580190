/*
 * Models one category row in the organizer: its display flags, layout, ad slot and the landscape
 * items it lists. copy gives a separate object whose item list holds fresh item copies.
 * toJsonString and fromJson turn it into a JSON string and back, and equals compares the flags and
 * then the items in order. The item list travels as a JSON string nested inside the category
 * object, so reading it takes a second parse.
 */
package app.organizer

import app.json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CategoryViewItem(var categoryId: String, var title: String) {
    var enabled = false
    var showThumbnails = true
    var showLink = false
    var showRestore = false
    var showAdd = false
    var isNew = false
    var isPremium = false
    var isStub = false
    var layoutType = 1
    var age = 0L
    var bannerAdId: String? = null
    var isServerCategory = false
    var showMore = true
    /**
     * Items are held in display order; equals compares them by position, so reordering them makes
     * two categories unequal.
     */
    var items: MutableList<LandscapeViewItem> = mutableListOf()


    /**
     * Each item goes through LandscapeViewItem.copy into a new list, so editing the copy's items
     * leaves this object's items untouched.
     */
    fun copy(): CategoryViewItem {
        val result = CategoryViewItem(categoryId, title)
        result.showThumbnails = showThumbnails
        result.showLink = showLink
        result.showRestore = showRestore
        result.showAdd = showAdd
        result.isNew = isNew
        result.isPremium = isPremium
        result.layoutType = layoutType
        result.age = age
        result.bannerAdId = bannerAdId
        result.isServerCategory = isServerCategory
        result.showMore = showMore
        result.items = ArrayList(items.size)
        for (item in items) {
            result.items.add(item.copy())
        }
        return result
    }

    /**
     * Widens the Int hash of categoryId to Long, so equal ids always give equal values; a negative
     * hash such as -5 stays -5L.
     */
    val idHash: Long
        get() = categoryId.hashCode().toLong()

    /**
     * Returns the first item with this landscape id, or null when none matches or the list is
     * empty.
     */
    fun findItem(landscapeId: String): LandscapeViewItem? {
        return items.firstOrNull { it.landscapeId == landscapeId }
    }

    /**
     * Builds an insertion-ordered map so the keys come out in the order written here; fromJson
     * reads the same keys back.
     */
    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "id", categoryId)
        JsonUtils.putString(map, "title", title)
        JsonUtils.putBoolean(map, "showThumbnails", showThumbnails)
        JsonUtils.putBoolean(map, "showLink", showLink)
        JsonUtils.putBoolean(map, "showRestore", showRestore)
        JsonUtils.putBoolean(map, "showAdd", showAdd)
        JsonUtils.putBoolean(map, "isNew", isNew)
        JsonUtils.putBoolean(map, "isPremium", isPremium)
        JsonUtils.putInt(map, "layoutType", layoutType)
        JsonUtils.putLong(map, "age", age)
        JsonUtils.putString(map, "bannerAdId", bannerAdId)
        JsonUtils.putBoolean(map, "isServerCategory", isServerCategory)
        JsonUtils.putBoolean(map, "showMore", showMore)
        val arr = ArrayList<JsonElement>(items.size)
        for (item in items) {
            arr.add(item.toJsonObject())
        }
        // Items are stored as an encoded JSON array string
        JsonUtils.putString(map, "items", JsonUtils.encodeOrNullLiteral(JsonArray(arr)))
        return JsonUtils.encodeOrNullLiteral(JsonObject(map))
    }

    companion object {
        /**
         * String overload that only delegates to fromJsonString, so callers holding text and
         * callers holding a parsed element use the same name.
         */
        fun fromJson(jsonString: String): CategoryViewItem = fromJsonString(jsonString)

        fun fromJsonString(jsonString: String): CategoryViewItem {
            val o = JsonUtils.parseElement(jsonString)
            return fromJson(o)
        }

        /**
         * checkNotNull throws IllegalStateException when id is missing, and a missing title
         * becomes an empty string. Each flag falls back to its field's initial value, so a sparse
         * object still loads.
         */
        fun fromJson(json: JsonElement): CategoryViewItem {
            val id = checkNotNull(JsonUtils.getString(json, "id"))
            val title = JsonUtils.getString(json, "title") ?: ""
            val result = CategoryViewItem(id, title)
            result.showThumbnails = JsonUtils.getBoolean(json, "showThumbnails", true)
            result.showLink = JsonUtils.getBoolean(json, "showLink", false)
            result.showRestore = JsonUtils.getBoolean(json, "showRestore", false)
            result.showAdd = JsonUtils.getBoolean(json, "showAdd", false)
            result.isNew = JsonUtils.getBoolean(json, "isNew", false)
            result.isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            result.layoutType = JsonUtils.getIntOr(json, "layoutType", 1)
            result.age = JsonUtils.getLongOr(json, "age", 0L)
            result.bannerAdId = JsonUtils.getString(json, "bannerAdId")
            result.isServerCategory = JsonUtils.getBoolean(json, "isServerCategory", false)
            result.showMore = JsonUtils.getBoolean(json, "showMore", true)
            // items holds a JSON array encoded as a string, as toJsonString writes it; when the
            // key is absent, the text [] is parsed, giving no items.
            val itemsString = JsonUtils.getString(json, "items")
            val itemsArray = JsonUtils.parseArray(itemsString ?: "[]")
            // If parseArray yields null, list is null and result.items stays empty instead of
            // failing.
            val list = itemsArray?.map {
                LandscapeViewItem.fromJson(it)
            }
            list?.forEach {
                result.items.add(it)
            }
            return result
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CategoryViewItem) return false
        // hashCode is categoryId's hash, so unequal hashes mean different ids and end the
        // comparison early.
        if (hashCode() != other.hashCode()) return false
        if (title != other.title) return false
        if (showThumbnails != other.showThumbnails) return false
        if (categoryId != other.categoryId) return false
        if (showLink != other.showLink) return false
        if (showRestore != other.showRestore) return false
        if (showAdd != other.showAdd) return false
        if (isNew != other.isNew) return false
        if (isPremium != other.isPremium) return false
        if (layoutType != other.layoutType) return false
        if (isStub != other.isStub) return false
        if (age != other.age) return false
        if (bannerAdId != other.bannerAdId) return false
        if (isServerCategory != other.isServerCategory) return false
        if (showMore != other.showMore) return false
        if (items.size != other.items.size) return false
        // Items are compared pairwise by index with LandscapeViewItem.equals once the sizes are
        // known to match.
        return items.withIndex().find { (i, it) -> it != other.items[i] } == null
    }

    override fun hashCode(): Int {
        return categoryId.hashCode()
    }

    override fun toString(): String {
        return "CategoryViewItem: $categoryId, $title, stub=$isStub"
    }
}
