/*
 * Looks up decimals by aspect and then by unit in a nested map that the constructor fills once;
 * getDecimals falls back to zero at each step.
 */
package app.core

/**
 * Number of decimal places shown for a unit of an aspect. Units that are not listed get none.
 */
class UnitFactorTable {

    private val factors = HashMap<String, HashMap<String, ValueHolder>>()
    init {
        val dist = HashMap<String, ValueHolder>()
        dist["km"] = ValueHolder(0)
        dist["mile"] = ValueHolder(0)
        factors["distance"] = dist

        val pressure = HashMap<String, ValueHolder>()
        pressure["kpa"] = ValueHolder(1)
        pressure["in"] = ValueHolder(2)
        factors["pressure"] = pressure

        val pressureTrend = HashMap<String, ValueHolder>()
        pressureTrend["in"] = ValueHolder(2)
        pressureTrend["kpa"] = ValueHolder(1)
        pressureTrend["hpa"] = ValueHolder(1)
        pressureTrend["mm"] = ValueHolder(1)
        factors["pressure_trend"] = pressureTrend

        val rainRate = HashMap<String, ValueHolder>()
        rainRate["mm"] = ValueHolder(1)
        rainRate["in"] = ValueHolder(2)
        factors["rain_rate"] = rainRate
    }

    /**
     * A missing aspect, a missing unit and a stored -1 all give 0. For example, pressure in "in"
     * gives 2 and pressure in "hpa" gives 0, but pressure_trend in "hpa" gives 1.
     */
    fun getDecimals(aspectId: String, unitId: String): Int {
        val aspectTable = factors[aspectId] ?: return 0
        val n = aspectTable[unitId]?.value ?: return 0
        return if (n != -1) n else 0
    }
}
