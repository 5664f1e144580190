package app.location2

/**
 * Sets of geonames ids (stripped, without "gn:") that LocationInfo treats apart.
 */
object LocationIdSets {

    /** The countries whose weekend is Friday and Saturday. */
    private val fridaySaturdayWeekend = setOf(
        "294640", // Israel
        "102358", // Saudi Arabia
        "357994", // Egypt
        "289688", // Qatar
        "285570", // Kuwait
        "290291", // Bahrain
        "286963", // Oman
        "248816", // Jordan
        "99237", // Iraq
        "69543", // Yemen
        "2589581", // Algeria
        "366755", // Sudan
        "2215636", // Libya
        "163843", // Syria
        "1210997", // Bangladesh
        "1282028" // Maldives
    )

    fun weekendIds(): Set<String> = fridaySaturdayWeekend

    /** No location has a level of its own: computeLevel gives every one level 2. */
    fun levelIds(): Array<String> = arrayOf()
}
