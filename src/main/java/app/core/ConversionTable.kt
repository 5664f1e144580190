/*
 * Fills the shared registry with five conversion groups, each mapping a unit id to the marker
 * "base" or to a UnitConversion to and from the group's base unit. The init block does the
 * filling, so any call into this object finds the groups present. getGroupsForUnit reads an index
 * from unit id to the groups holding it. That index is built lazily from the registry on first
 * use, and "mm" and "in" belong to two groups each.
 */
package app.core

object ConversionTable {

    /**
     * A conversion between two units of a group goes through the base: toBase on the source unit,
     * then fromBase for the target unit.
     */
    interface UnitConversion {
        fun toBase(value: Double): Double
        fun fromBase(value: Double): Double
    }

    /**
     * toBase multiplies and fromBase divides by the factor, the number of base units in one unit:
     * with 1000.0 for km, 2 km becomes 2000 m and 500 m becomes 0.5 km.
     */
    private fun createLinearConversion(factor: Double): Any {
        return object : UnitConversion {
            override fun toBase(value: Double): Double {
                return value * factor
            }

            override fun fromBase(value: Double): Double {
                return value / factor
            }
        }
    }

    private fun createBeaufortConversion(): UnitConversion {
        return object : UnitConversion {
            override fun toBase(value: Double) = 0.0

            override fun fromBase(value: Double): Double {
                // Metres per second to knots, then to the Beaufort force
                val beaufort = value / 0.5144445f
                // The knot value is tested against rising upper bounds: 5 m/s is about 9.7 knots,
                // which is above 6.0 but within 10.0, so the result is force 3.
                return when {
                    // Only an exact zero gives force 0; any positive speed up to 3 knots counts as
                    // force 1.
                    beaufort == 0.0 -> 0.0
                    beaufort <= 3.0 -> 1.0
                    beaufort <= 6.0 -> 2.0
                    beaufort <= 10.0 -> 3.0
                    beaufort <= 16.0 -> 4.0
                    beaufort <= 21.0 -> 5.0
                    beaufort <= 27.0 -> 6.0
                    beaufort <= 33.0 -> 7.0
                    beaufort <= 40.0 -> 8.0
                    beaufort <= 47.0 -> 9.0
                    beaufort <= 55.0 -> 10.0
                    beaufort <= 63.0 -> 11.0
                    else -> 12.0
                }
            }
        }
    }

    @JvmStatic
    fun findConversions(id: String): Map<String, Any>? {
        return SharedRegistry.registry[id]
    }

    /**
     * Built once, on the first getGroupsForUnit call, after init has filled the registry.
     */
    private val unitGroups: Map<String, List<String>> by lazy {
        buildUnitGroups()
    }

    fun getGroupsForUnit(unitId: String): List<String>? {
        return unitGroups[unitId]
    }

    fun getConversions(id: String): Map<String, Any> {
        return findConversions(id) ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * Inverts the registry: each unit id gets the list of group ids containing it, so "mm" lists
     * both rain_rate and pressure, in the registry's key iteration order.
     */
    private fun buildUnitGroups(): HashMap<String, MutableList<String>> {
        val groups = HashMap<String, MutableList<String>>()
        for (groupId in SharedRegistry.registry.keys) {
            val map = SharedRegistry.registry[groupId] ?: throw IllegalStateException(
                "Required value was null.")
            for (unitId in map.keys) {
                var groups2 = groups[unitId]
                if (groups2 == null) {
                    groups2 = ArrayList()
                    groups[unitId] = groups2
                }
                groups2.add(groupId)
            }
        }
        return groups
    }

    init {
        run {
            val conversions = HashMap<String, Any>()
            conversions["c"] = "base"
            conversions["f"] = object : UnitConversion {
                override fun toBase(value: Double): Double {
                    // 212 °F gives (212 - 32) / 1.8 = 100 °C, and fromBase turns 100 back into 32
                    // + 180 = 212.
                    return (value - 32.0f) / 1.8f
                }

                override fun fromBase(value: Double): Double {
                    return 32.0f + 1.8f * value
                }
            }
            SharedRegistry.registry["temperature"] = conversions
        }

        run {
            val conversions = HashMap<String, Any>()
            conversions["m"] = "base"
            conversions["km"] = createLinearConversion(1000.0)
            conversions["foot"] = createLinearConversion(0.3048)
            conversions["mile"] = createLinearConversion(1609.3441247940063)
            SharedRegistry.registry["distance"] = conversions
        }

        run {
            val conversions = HashMap<String, Any>()
            conversions["mm"] = "base"
            conversions["in"] = createLinearConversion(25.4f.toDouble())
            SharedRegistry.registry["rain_rate"] = conversions
        }

        run {
            val conversions = HashMap<String, Any>()
            conversions["mps"] = "base"
            conversions["kph"] = createLinearConversion(1.0 / 3.6)
            conversions["mph"] = createLinearConversion(0.44704003228081596)
            conversions["knot"] = createLinearConversion(0.5144444444444445)
            conversions["beaufort"] = createBeaufortConversion()
            SharedRegistry.registry["wind_speed"] = conversions
        }

        run {
            val conversions = HashMap<String, Any>()
            conversions["mbar"] = "base"
            conversions["mm"] = createLinearConversion(1.3332239)
            // Both mbar and hpa are marked "base", so converting between them leaves the value
            // unchanged.
            conversions["hpa"] = "base"
            conversions["in"] = createLinearConversion(33.8638875405411)
            SharedRegistry.registry["pressure"] = conversions
        }
    }
}
