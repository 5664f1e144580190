/*
 * Resolves unit ids to display text through a lazily built table from unit id to label key.
 * getPostfix passes the key through LocaleManager.getString, while getShortLabel returns the raw
 * key for the caller to localize.
 */
package app.core

import app.locale.LocaleManager
import rs.core.severe

object UnitSymbols {

    private val labelTable: HashMap<String, String> by lazy {
        buildLabels()
    }

    @JvmStatic
    fun getPostfix(unitId: String): String {
        val unitLabel = labelTable[unitId]
        if (unitLabel != null) return LocaleManager.getString(unitLabel)
        if (unitId == "in") return "\""
        if (unitId == "c") return "\u00B0C"
        if (unitId == "f") return "\u00B0F"
        // An unknown id is logged and gets an empty postfix instead of an exception.
        severe("Units.getPostfix(), postix not found, unitId=" + unitId)
        return ""
    }

    @JvmStatic
    fun getShortLabel(unitId: String): String? {
        return labelTable[unitId]
    }

    /**
     * The temperature entries hold the degree text itself rather than a string key, yet getPostfix
     * still sends them through getString.
     */
    private fun buildLabels(): HashMap<String, String> {
        val labels = HashMap<String, String>()

        labels["c"] = "\u00B0C"
        labels["f"] = "\u00B0F"

        labels["mm"] = "id_unit_short_millimetres"
        labels["cm"] = "id_unit_short_centimetres"
        labels["m"] = "id_unit_short_metres"
        labels["km"] = "id_unit_short_kilometres"
        labels["foot"] = "id_unit_short_feet"
        labels["mile"] = "id_unit_short_miles"

        labels["mph"] = "id_unit_short_miles_per_hour"
        labels["kph"] = "id_unit_short_kilometres_per_hour"
        labels["mps"] = "id_unit_short_metres_per_second"
        labels["knot"] = "id_unit_short_knots"
        labels["beaufort"] = "id_unit_short_beaufort"

        labels["mbar"] = "id_unit_short_millibar"
        labels["kpa"] = "id_unit_short_kilopascal"
        labels["hpa"] = "id_unit_short_hectopascal"
        labels["in"] = "id_unit_short_inches"
        return labels
    }

}
