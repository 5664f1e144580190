/*
 * Owns the fixed set of unit systems, tracks which one is selected and formats stored values for
 * display. Values arrive in the units of the "cwf" system. formatAspectWithUnit converts them with
 * UnitConverter into the selected or overriding unit, takes decimals from UnitFactorTable and adds
 * sign and postfix. selectSystem moves one listener from the old system's events to the new one,
 * so the selected system's events reach changeEvent subscribers.
 */
package app.core

import app.locale.LocaleManager
import app.analytics.Logger
import app.util.NumberUtil
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign

object UnitSystemManager {

    /**
     * These must stay above the init block, because property initializers and init blocks run in
     * textual order and initSystems fills both collections.
     */
    private var systems = ArrayList<UnitSystem>()
    private var systemsById = HashMap<String, UnitSystem>()

    init {
        initSystems()

    }

    private val factors = UnitFactorTable()

    @JvmField
    var changeEvent = FunctionSignal()

    /**
     * Starts at "us" whatever defaultSystemId would return; only selectSystem changes it.
     */
    private var selectedId: String = "us"

    private val groupListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            changeEvent.emit(null)
        }
    }

    /**
     * The locale checks are tried in the order shown and the first match wins; no match gives
     * "metric".
     */
    @JvmStatic
    fun defaultSystemId(): String {
        var systemId: String? = null
        when {
            LocaleManager.isUsEnglish() -> systemId = "us"
            LocaleManager.isBritish() -> systemId = "uk"
            LocaleManager.isEastSlavic() -> systemId = "russia"
            LocaleManager.isFinnish() -> systemId = "finland"
        }
        return systemId ?: "metric"
    }

    /**
     * Passes z as showUnit and uses the selected system's unit.
     */
    @JvmStatic
    fun formatAspect(aspect: String, f: Float, z: Boolean): String {
        return formatAspectWithUnit(aspect, f, z)
    }

    @JvmStatic
    fun formatAspectWithUnit(aspect: String, cwfValue: Float, showUnit: Boolean = true,
                             unitOverride: String? = null): String {
        // A NaN input is recorded through Logger with the aspect as a custom key and displayed as
        // "?".
        if (cwfValue.isNaN()) {
            Logger.also {
                it.setCustomKey("aspect", aspect)
                it.recordException(IllegalStateException("cwfValue is NaN"))
            }
            return "?"
        }
        // pressure_trend borrows the pressure units, but getDecimals below receives the original
        // aspect and so uses the pressure_trend precision.
        var id = aspect
        if ("pressure_trend" == id) id = "pressure"
        val cwf = systemsById["cwf"] ?: throw IllegalStateException("Required value was null.")
        // An explicit unitOverride wins over the selected system; a missing unit on either side
        // throws.
        val toUnitId = unitOverride ?: currentSystem().getUnit(id)
        ?: throw IllegalStateException("Required value was null.")
        val fromUnitId = cwf.getUnit(id) ?: throw IllegalStateException("Required value was null.")
        // Example: 1013.25 in the cwf unit mbar, converted to "in", gives 1013.25 / 33.86 ≈ 29.92,
        // which is shown with 2 decimals.
        val value = UnitConverter.convert(fromUnitId, toUnitId, cwfValue)
        if (value.isNaN()) {
            Logger.also {
                it.setCustomKey("aspect", aspect)
                it.recordException(IllegalStateException("value is NaN"))
            }
            return "?"
        }

        val decimals = factors.getDecimals(aspect, toUnitId)
        // The sign comes from the rounded value at the shown precision: -0.4 with 0 decimals
        // rounds to 0 and gets no sign.
        var sign: Float = value.roundToInt().sign.toFloat()
        // With 1 decimal, 0.04 * 10 rounds to 0, so the sign becomes 0 and the text "0.0" gets no
        // sign in front.
        if (decimals > 0) sign = (value * 10.0.pow(decimals)).roundToInt().sign.toFloat()
        var valueText: String = NumberUtil.formatDecimal(abs(value), decimals)
        // With 0 decimals, a value that rounds to zero reads exactly "0", whatever formatDecimal
        // produced.
        if (decimals == 0 && value.roundToInt() == 0) {
            valueText = "0"
            sign = 0f
        }
        // Temperature adds a plus only when showPlusSign allows it, uses U+2212 for negatives, and
        // picks the degree suffix here instead of through UnitSymbols.
        if (aspect == "temperature") {
            if (sign > 0) valueText = (if (currentSystem().showPlusSign()) "+" else "") + valueText
            else if (sign < 0) valueText = "\u2212" + valueText
            return if (showUnit) valueText + (if (toUnitId == "f") "\u00B0F" else "\u00B0C") else valueText
        }

        // The inch postfix follows the number directly; every other unit is separated from it by a
        // space.
        if (showUnit) valueText += (if (toUnitId == "in") "" else " ") + UnitSymbols.getPostfix(
            toUnitId)

        return valueText
    }

    /**
     * Joins the short labels of every aspect except pressureLevel with commas, prefixed by the
     * localized system name unless the system is "custom".
     */
    @JvmStatic
    fun unitSummary(): String {
        val system = currentSystem()
        var units = ""
        val aspects = AspectLabels.ASPECT_IDS
        var i = 0
        val length = aspects.size
        while (i < length) {
            val aspect = aspects[i]
            if (aspect != "pressureLevel") {
                val unitId = system.getUnit(aspect) ?: throw IllegalStateException(
                    "Required value was null.")
                // The comma test uses the array index, which works because index 0, temperature,
                // is never skipped.
                if (i != 0) units += ", "
                @Suppress("NAME_SHADOWING") val str = UnitSymbols.getShortLabel(
                    unitId) ?: throw IllegalStateException("Required value was null.")
                units += LocaleManager.getString(str)
            }
            i += 1
        }
        return if ("custom" != system.id) LocaleManager.getString(system.getDisplayName()) + " (" + units + ")"
        else units
    }

    /**
     * cwf holds the units that formatAspectWithUnit expects its input in; only the russia system
     * starts with pressure level "location".
     */
    private fun initSystems() {
        run {
            val systemUnits = HashMap<String?, String?>()
            systemUnits["temperature"] = "c"
            systemUnits["wind_speed"] = "mps"
            systemUnits["pressure"] = "mbar"
            systemUnits["distance"] = "m"
            systemUnits["rain_rate"] = "mm"
            systems.add(UnitSystem("cwf", "CWF", systemUnits))
        }

        run {
            val systemUnits = HashMap<String?, String?>()
            systemUnits["temperature"] = "f"
            systemUnits["wind_speed"] = "mph"
            systemUnits["pressure"] = "in"
            systemUnits["distance"] = "mile"
            systemUnits["rain_rate"] = "in"
            systems.add(UnitSystem("us", "USA", systemUnits))
        }

        run {
            val systemUnits = HashMap<String?, String?>()
            systemUnits["temperature"] = "c"
            systemUnits["wind_speed"] = "kph"
            systemUnits["pressure"] = "hpa"
            systemUnits["distance"] = "km"
            systemUnits["rain_rate"] = "mm"
            systems.add(UnitSystem("metric", "Metric", systemUnits))
        }

        run {
            val systemUnits = HashMap<String?, String?>()
            systemUnits["temperature"] = "c"
            systemUnits["wind_speed"] = "mph"
            systemUnits["pressure"] = "mbar"
            systemUnits["distance"] = "mile"
            systemUnits["rain_rate"] = "mm"
            systems.add(UnitSystem("uk", "UK", systemUnits))
        }

        run {
            val systemUnits = HashMap<String?, String?>()
            systemUnits["temperature"] = "c"
            systemUnits["wind_speed"] = "mps"
            systemUnits["pressure"] = "hpa"
            systemUnits["distance"] = "km"
            systemUnits["rain_rate"] = "mm"
            systems.add(UnitSystem("finland", "Finland", systemUnits))
        }

        run {
            val systemUnits = HashMap<String?, String?>()
            systemUnits["temperature"] = "c"
            systemUnits["wind_speed"] = "mps"
            systemUnits["pressure"] = "mm"
            systemUnits["distance"] = "km"
            systemUnits["rain_rate"] = "mm"
            val system = UnitSystem("russia", "Russia", systemUnits)
            system.changePressureLevel("location")
            systems.add(system)
        }

        run {
            val systemUnits = HashMap<String?, String?>()
            systemUnits["temperature"] = "c"
            systemUnits["wind_speed"] = "mps"
            systemUnits["pressure"] = "mbar"
            systemUnits["distance"] = "m"
            systemUnits["rain_rate"] = "mm"
            systems.add(UnitSystem("custom", "Custom", systemUnits))
        }

        // Indexes each system by id; a repeated id would leave the later system in the map.
        var i = 0
        while (true) {
            val size = systems.size
            if (i < size) {
                val system = systems[i]
                systemsById[system.id] = system
                i += 1
                continue
            }
            return
        }
    }

    @JvmStatic
    fun currentSystem(): UnitSystem {
        return systemsById[selectedId] ?: throw IllegalStateException("Required value was null.")
    }

    @JvmStatic
    fun findSystem(id: String): UnitSystem? {
        return systemsById[id]
    }

    @JvmStatic
    fun getSystem(id: String): UnitSystem {
        return findSystem(id) ?: throw IllegalStateException("Required value was null.")
    }

    @JvmStatic
    fun selectSystem(id: String): UnitSystem? {
        // === compares references, so this shortcut needs the very String object held in
        // selectedId.
        if (selectedId === id) return currentSystem()
        val system = systemsById[id]
        // An unknown id is logged and gives null without changing the selection.
        if (null == system) {
            severe("UnitSystem not found")
            return null
        }
        val events = currentSystem().events
        // Removing the listener from the previous system before adding it means selecting the same
        // system again does not subscribe twice.
        events.unsubscribe(groupListener)
        selectedId = id
        // Validation of the new system is only scheduled, while changeEvent below fires at once.
        system.requestValidation()
        // The listener is added to the new system after it was removed from the previous one.
        system.events.addListenerNow(groupListener)
        changeEvent.emit(null)
        return system
    }
}
