/*
 * Turns the regions of a loaded atlas description into named pixel rectangles on one texture, and
 * hands out sprites and UV mappers for them. The constructor reads each region once, parsing its
 * string coordinates and shifting y by yOffset. Lookups then only read that map, and each call
 * builds a new object that shares the atlas texture.
 */
package rs.lib.mp.pixi

import app.dob.TextureAtlas as RsTextureAtlas

open class TextureAtlas(
    private val texture: MpTexture,
    atlas: RsTextureAtlas,
    yOffset: Int,
) {
    /**
     * Keeps the atlas order; a repeated region name keeps the last rectangle.
     */
    private val entries = linkedMapOf<String, Rect2>()

    init {
        val count = atlas.regionCount
        for (index in 0 until count) {
            val region = atlas.getRegion(index)
            // Coordinates arrive as strings, and a missing or non-numeric value becomes 0. yOffset
            // is added to y only: y "10" with yOffset 512 gives 522.
            entries[region.name()] = Rect2(
                x = parseIntOrZero(region.x).toFloat(),
                y = parseIntOrZero(region.y).toFloat() + yOffset,
                width = parseIntOrZero(region.width).toFloat(),
                height = parseIntOrZero(region.height).toFloat(),
            )
            region.rotated
            region.trimmed
        }
    }

    /**
     * Throws IllegalStateException when the name is unknown, where findSprite returns null.
     */
    fun getSprite(name: String): TextureDisplayObject {
        return checkNotNull(findSprite(name))
    }

    fun findSprite(name: String): TextureDisplayObject? {
        val region = findRegion(name) ?: return null
        val sprite = TextureDisplayObject(region)
        sprite.name = name
        return sprite
    }

    fun requireRegion(name: String): AtlasUvMapper {
        return checkNotNull(findRegion(name))
    }

    fun findRegion(name: String): AtlasUvMapper? {
        val rect = entries[name] ?: return null
        return AtlasUvMapper(texture, rect)
    }

    /**
     * Appends the matching regions, in listNames order, to list when one is given. It returns an
     * array of everything in that list, including items it already held.
     */
    fun collectRegions(
        prefix: String = "",
        list: ArrayList<AtlasUvMapper>? = null,
    ): Array<AtlasUvMapper> {
        val result = list ?: arrayListOf()
        listNames(prefix).forEach { name ->
            findRegion(name)?.let(result::add)
        }
        return result.toTypedArray()
    }

    /**
     * Disposes the shared texture, which every sprite and mapper made here still uses.
     */
    fun release() {
        texture.dispose()
    }

    /**
     * The prefix match is case-sensitive but the sort is not, so prefix "btn" keeps "btn_B" and
     * "btn_a" and orders them btn_a, btn_B.
     */
    fun listNames(prefix: String): List<String> {
        return entries.keys.filter { it.startsWith(prefix) }.sortedWith(NameComparator())
    }

    fun getEntry(name: String): Rect2? {
        return entries[name]
    }

    fun getTexture(): MpTexture {
        return texture
    }

    /**
     * Puts nulls first, then orders names without regard to case.
     */
    private class NameComparator : Comparator<String?> {
        override fun compare(o1: String?, o2: String?): Int {
            return when {
                o1 == null && o2 == null -> 0
                o1 == null -> -1
                o2 == null -> 1
                else -> o1.compareTo(o2, ignoreCase = true)
            }
        }
    }

    fun parseIntOrZero(value: String?): Int {
        if (value == null || value == "") return 0
        return try {
            value.toInt()
        } catch (_: NumberFormatException) {
            0
        }
    }
}
