/*
 * Holds one unit system's aspect-to-unit map and pressure level, loads and saves them as JSON, and
 * signals listeners after changes. Mutators call validator.resume() or requestValidation(). The
 * validator is a ThreadBoundJob bound to the main thread that runs validate, which emits on
 * events. Both the lazy creation of events and validate assert that they run on the main thread.
 */
package app.core

import app.json.JsonUtils
import app.locale.LocaleManager
import runtime.Clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.FunctionSignal
import rs.core.severe
import rs.core.thread.ThreadBoundJob

/**
 * Unit system defines a set of measurement units such as metric, "us", and "cwf". The units can be
 * overridden as well, such as pressure + kPa.
 */
class UnitSystem(val id: String, _name: String, map: HashMap<String?, String?>) {

    private val name = _name

    private var units = map

    val events by lazy { createEvents() }

    private var validator = ThreadBoundJob(::validate, "UnitSystem.validate()", Clock.getMainThread())

    private fun createEvents(): FunctionSignal {
        Clock.getMainThread().assertThread()
        return FunctionSignal()
    }

    private fun validate() {
        Clock.getMainThread().assertThread()
        events.emit(null)
    }

    fun requestValidation() { validator.schedule() }

    /**
     * Throws when no display locale is set; "USA" shows as "Imperial (USA)" only under English.
     */
    fun getDisplayName(): String {
        val locale = LocaleManager.getDisplayLocale() ?: throw IllegalStateException("Required value was null.")
        return if (name == "USA" && LocaleManager.toLanguageCode(locale) == "en") "Imperial (USA)" else name
    }

    /**
     * A missing aspect is logged and yields null, which callers such as formatAspectWithUnit turn
     * into an exception.
     */
    fun getUnit(aspectId: String): String? {
        val unitId: String? = units[aspectId]
        if (unitId == null) {
            severe("UnitSystem.getUnit(), aspect not found, id=" + aspectId)
        }
        return unitId
    }

    /**
     * Empties the map before reading, so aspects absent from the JSON are dropped, and a missing
     * "aspect" array throws with the map already empty.
     */
    fun parse(json: JsonObject?): Boolean {
        if (null == json) return false
        units = HashMap()
        val list = JsonUtils.getArray(json, "aspect") ?: throw IllegalStateException(
            "Required value was null.")
        run {
            var i = 0
            val size = list.size
            while (i < size) {
                val obj = list[i]
                val aspectId = JsonUtils.getString(obj, "id")
                val unitId = JsonUtils.getString(obj, "unit")
                units[aspectId] = unitId
                validator.resume()
                i += 1
            }
        }
        // Without a stored pressure level, the russia system falls back to "location" and every
        // other id falls back to "sea".
        var value = JsonUtils.getString(JsonUtils.getObject(json, "pressureLevel"), "value")
        if (null == value) {
            value = if (this.id == "russia") "location" else "sea"
        }
        changePressureLevel(value)
        requestValidation()
        return true
    }

    /**
     * Changed only through changePressureLevel, which returns early on an equal value so the
     * validator is not resumed.
     */
    var pressureLevel: String = "sea"
        private set

    fun changePressureLevel(value: String) {
        if (pressureLevel == value) return
        validator.resume()
        pressureLevel = value
    }

    fun setUnit(aspectId: String?, unitId: String?) {
        units[aspectId] = unitId
        validator.resume()
    }

    /** Every temperature unit of the systems here is shown with its degree sign. */
    fun isDegreeSignHidden(): Boolean = false

    /**
     * The plus sign applies only to Celsius under an East Slavic locale.
     */
    fun showPlusSign(): Boolean {
        return LocaleManager.isEastSlavic() && getUnit("temperature") == "c"
    }

    /**
     * Writes the same shape that parse reads: an "aspect" array of id/unit objects and a
     * "pressureLevel" object with a "value".
     */
    fun serialize(parent: MutableMap<String, JsonElement>) {
        val aspects = mutableListOf<JsonElement>()
        parent["aspect"] = JsonArray(aspects)
        for (aspectId in units.keys) {
            val unitId = units[aspectId]
            val map = mutableMapOf<String, JsonElement>()
            JsonUtils.putString(map, "id", aspectId)
            JsonUtils.putString(map, "unit", unitId)
            val obj = JsonObject(map)
            aspects.add(obj)
        }
        val map = mutableMapOf<String, JsonElement>()
        run {
            JsonUtils.putString(map, "value", pressureLevel)
            val obj = JsonObject(map)
            parent["pressureLevel"] = obj
        }
    }

    /**
     * trimIndent drops the raw string's blank first and last lines, so each aspect=unit pair lands
     * on its own line.
     */
    override fun toString(): String {
        var s: String = ""
        for (aspectId in units.keys) {
            s += """
                $aspectId=${units[aspectId]}

                """.trimIndent()
        }
        s += "pressureLevel=$pressureLevel" + "\n"
        s += "showPlusSign=" + this.showPlusSign()
        return s
    }

    companion object
}
