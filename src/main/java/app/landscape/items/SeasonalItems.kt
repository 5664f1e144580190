package app.landscape.items

import landscape2.LandscapePart

/**
 * The landscape's seasonal items: the container found at the season path (inside the parent
 * path, or right in the parent's container when that is null). The items added to this part are
 * looked up in it.
 */
class SeasonalItems : LandscapePart() {
    private var parentPath: String? = null
    private var seasonPath: String? = null

    fun setParentPath(value: String?) {
        parentPath = value
        updatePath()
    }

    fun setSeasonPath(value: String?) {
        seasonPath = value
        updatePath()
    }

    private fun updatePath() {
        val parentPath = parentPath
        path = if (parentPath == null) seasonPath else "$parentPath/$seasonPath"
    }
}
