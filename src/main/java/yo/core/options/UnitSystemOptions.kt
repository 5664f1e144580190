/*
 * Persists the unit-system choice as an options section. Reading takes the "selected" id, or the
 * manager's default when it is absent, and falls back to "us" if the id is unknown. For the
 * "custom" id it also loads the stored definitions. It then posts the selection, and the
 * subscription to the manager's change event, to the thread controller. Writing stores the current
 * system's id, plus the serialized definitions for the custom system, and every later change event
 * calls invalidate().
 */
package yo.core.options

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ObjectEventListener
import rs.core.severe
import runtime.Clock
import app.core.UnitSystemManager

object UnitSystemOptions : OptionsBase("unitSystem") {
    /**
     * Calls invalidate() on each unit-system change event, whatever its payload.
     */
    private val invalidateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            invalidate()
        }
    }

    override fun doReadJson(obj: JsonObject?) {
        var id = JsonUtils.getString(obj, "selected") ?: UnitSystemManager.defaultSystemId()
        var unitSystem = UnitSystemManager.findSystem(id)
        // For example, a stored id that the manager no longer knows is logged and replaced by
        // "us", which is then assumed to exist.
        if (unitSystem == null) {
            severe("Unexpected unit system, id=" + id)
            id = "us"
            unitSystem = checkNotNull(UnitSystemManager.findSystem("us"))
        }
        // Custom definitions are read only when a JSON object was given. A missing node is only
        // logged and leaves the custom system as it was.
        if (id == "custom" && obj != null) {
            val customUnitSystem = JsonUtils.getObject(obj, "customUnitSystem")
            if (customUnitSystem == null) {
                severe("customUnitSystem node missing")
            } else {
                unitSystem.parse(customUnitSystem)
                unitSystem.requestValidation()
            }
        }
        // The selection is applied and observed on the thread controller
        Clock.getThreadController().post {
            UnitSystemManager.selectSystem(id)
            // Subscribing inside the same posted block as selectSystem makes listener registration
            // come after the selection is applied.
            UnitSystemManager.changeEvent.addListenerNow(invalidateListener)
        }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitSystemManager.currentSystem()
        val id = unitSystem.id
        JsonUtils.putString(parent, "selected", id)
        // Only the custom system carries its own definitions. Every other id is stored by name
        // alone.
        if (id == "custom") {
            val map = LinkedHashMap<String, JsonElement>()
            parent.put("customUnitSystem", JsonObject(map))
            unitSystem.serialize(map)
        }
    }
}
