package app.core

object UnitConverter {

    /**
     * A map entry is either the string "base" or a UnitConversion; any other value type fails the
     * cast.
     */
    private fun convertVia(map: Map<String, Any>, from: String, to: String, value: Float): Float {
        val x1 = map[from] ?: return Float.NaN
        val base =
            if (x1 is String && x1 == "base") value
            else (x1 as ConversionTable.UnitConversion).toBase(value.toDouble()).toFloat()
        val x2 = map[to] ?: return Float.NaN
        // Any string entry counts as the base unit, so the value already in base units is returned
        // unchanged.
        return if (x2 is String || x2 == "base") return base
        else (x2 as ConversionTable.UnitConversion).fromBase(base.toDouble()).toFloat()
    }

    fun convert(from: String, to: String, value: Float): Float {
        if (value.isNaN()) return Float.NaN
        var result = Float.NaN

        // Throws for a unit that is not in any group instead of returning NaN.
        val groups = ConversionTable.getGroupsForUnit(from) ?: throw RuntimeException(
            "groups is null, from=" + from + ", to=" + to)
        // A unit such as "mm" or "in" belongs to several groups; the loop keeps going while
        // results are NaN and stops at the first number.
        for (groupName in groups) {
            val m = ConversionTable.findConversions(groupName) ?: continue
            result = convertVia(m, from, to, value)
            if (!result.isNaN()) break
        }
        return result
    }
}
