/*
 * Represents one collectible egg in a PelsaLixModel and adds itself to the model's egg list when
 * constructed. Setting isFound to true reports the egg to the model, and every real change emits
 * onChange. Only found eggs write JSON.
 */
package yo.lib.mp.model.landscape.pelsaLix

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.FunctionSignal

class Egg(private val model: PelsaLixModel, val id: Int) {
    var isFound = false
        set(value) {
            if (this.isFound == value) return
            field = value
            if (this.isFound) {
                model.handleEggFound(this)
            }
            onChange.emit(null)
        }
    @JvmField
    var landscapeId: String? = null
    var onChange = FunctionSignal()
    var color: Int = -1
    var spotColor = 0
    var spotsVisible = false

    init {
        // add(id, this) inserts at index id, so eggs must be created in order 0, 1, 2 and so on,
        // or add throws.
        model.eggs.add(id, this)
    }

    fun readJson(parent: JsonObject) {
        isFound = JsonUtils.getBoolean(parent, "found", false)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        if (isFound) {
            JsonUtils.putInt(parent, "id", id)
            JsonUtils.putBoolean(parent, "found", isFound, false)
        }
    }
}
