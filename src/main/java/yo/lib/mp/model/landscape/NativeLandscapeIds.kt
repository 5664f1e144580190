/*
 * Lists the ids of bundled landscapes and gives helpers to detect the native prefix, strip it, and
 * map legacy ids to their current ones.
 */
package yo.lib.mp.model.landscape

import debug.DebugFlags

object NativeLandscapeIds {
    /**
     * The constants are compile-time values, so they can be used here before their declarations.
     * village maps to classic and village2 maps to village.
     */
    private val legacyMap: Map<String, String> = mapOf<String, String>(
            ID_LANDSCAPE_CLASSIC to "com.yowindow.classic",
            ID_LANDSCAPE_VILLAGE to ID_LANDSCAPE_CLASSIC)
    const val ID_LANDSCAPE_AIRPORT = "com.yowindow.airport"
    const val ID_LANDSCAPE_AMERICANA = "com.yowindow.americana"
    /**
     * The classic landscape uses the id ending in village, while ID_LANDSCAPE_VILLAGE ends in
     * village2.
     */
    const val ID_LANDSCAPE_CLASSIC = "com.yowindow.village"
    const val ID_LANDSCAPE_OCEAN = "com.yowindow.ocean"
    const val ID_LANDSCAPE_ORIENTAL = "com.yowindow.oriental"
    const val ID_LANDSCAPE_SEASIDE = "com.yowindow.seaside"
    const val ID_LANDSCAPE_SKY = "com.yowindow.sky"
    const val ID_LANDSCAPE_STATION = "com.yowindow.station"
    const val ID_LANDSCAPE_TOWN = "com.yowindow.town"
    const val ID_LANDSCAPE_VALLEY = "com.yowindow.valley"
    const val ID_LANDSCAPE_VILLAGE = "com.yowindow.village2"
    const val NATIVE_ID_PREFIX = "com.yowindow."
    private val releaseIds = arrayOf(ID_LANDSCAPE_CLASSIC, ID_LANDSCAPE_VILLAGE, ID_LANDSCAPE_OCEAN, ID_LANDSCAPE_STATION, ID_LANDSCAPE_TOWN, ID_LANDSCAPE_VALLEY, ID_LANDSCAPE_AIRPORT, ID_LANDSCAPE_SKY, ID_LANDSCAPE_SEASIDE, ID_LANDSCAPE_AMERICANA, ID_LANDSCAPE_ORIENTAL)

    @JvmField
    val IDS: Array<String>

    init {
        // Both branches build a new array with releaseIds' contents in the same order, so changes
        // to IDS never reach releaseIds.
        IDS = if (DebugFlags.isDebug) {
            val list = ArrayList<String>()
            list.addAll(releaseIds)
            list.toTypedArray()
        } else {
            releaseIds.copyOf()
        }
    }

    /**
     * Returns fullId without the native landscape prefix.
     */
    @JvmStatic
    fun findShortId(fullId: String): String {
        if (fullId.indexOf("com.yowindow.") == -1) {
            throw RuntimeException("fullId must start with native landscape prefix")
        }
        // Example: com.yowindow.ocean becomes ocean.
        return fullId.substring("com.yowindow.".length)
    }

    @JvmStatic
    fun isNative(landscapeId: String?): Boolean {
        // The prefix must sit at position 0. A null id gives false.
        return landscapeId != null && landscapeId.indexOf("com.yowindow.") == 0
    }

    fun oldIdToNewId(landscapeId: String): String {
        val result = legacyMap.get(landscapeId)
        // Ids missing from the map come back unchanged. The mapping takes only one step, so
        // village2 becomes village, not classic.
        return result ?: landscapeId
    }

}
