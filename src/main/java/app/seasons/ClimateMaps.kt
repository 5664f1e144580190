/*
 * Translates season ids between climates through a lazily built nested table keyed by source
 * climate, then target climate, then season id. Only the continental-to-mediterranian and
 * mediterranian-to-continental directions are filled in.
 */
package app.seasons

/**
 * Season translation map between two different climates.
 */
object ClimateMaps {

    private var defaultClimate = "continental"
    @JvmField
    var alternateClimate = "mediterranian"
    @JvmField
    var startClimate = defaultClimate

    private val climateTable: HashMap<String, HashMap<String, HashMap<String, String>>> by lazy {
        buildClimateTable()
    }

    @JvmStatic
    fun translateSeason(fromClimate: String, toClimate: String, seasonId: String): String? {
        // An unknown fromClimate leaves clima null, so the !! on the next line throws
        // NullPointerException; an unknown toClimate throws RuntimeException instead.
        val clima = climateTable[fromClimate]
        val clima2 = clima!![toClimate] ?: throw RuntimeException("\"to\" climate map is null" +
                ", fromClimate=${fromClimate}, toClimate=${toClimate}, seasonId=${seasonId}")
        // Returns null for a season id missing from the inner map, for example autumn going from
        // mediterranian to continental.
        return clima2[seasonId]
    }

    private fun buildClimateTable(): HashMap<String, HashMap<String, HashMap<String, String>>> {
        val table = HashMap<String, HashMap<String, HashMap<String, String>>>()

        var row = HashMap<String, HashMap<String, String>>()
        table.put("continental", row)

        var col = HashMap<String, String>()
        row.put("mediterranian", col)

            col.put("winter", "winter")
            col.put("spring", "spring")
            col.put("summer", "summer")
            col.put("autumn", "winter")
            col.put("naked", "winter")

        row = HashMap<String, HashMap<String, String>>()
        table.put("mediterranian", row)

        col = HashMap<String, String>()
        row.put("continental", col)

            // Example: translateSeason("mediterranian", "continental", "winter") returns "naked".
            col.put("winter", "naked")
            col.put("spring", "spring")
            col.put("summer", "summer")

        return table
    }

}
