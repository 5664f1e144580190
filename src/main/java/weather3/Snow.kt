/*
 * Adds a snow level to a ValueSeries, NaN when absent, and carries it through reset, JSON under
 * "level", copyFrom and toString.
 */
package weather3

import ek.ValueSeries
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils

class Snow : ValueSeries() {

    var level: Float = Float.NaN

    override fun reset() {
        super.reset()
        level = Float.NaN
    }

    public override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        JsonUtils.putDoubleOrRemove(map, "level", this.level)
    }

    public override fun readFrom(json: JsonObject?) {
        super.readFrom(json)
        level = JsonUtils.getFloat(json, "level")
    }

    fun copyFrom(p: Snow) {
        super.copyFrom(p)
        level = p.level
    }

    /**
     * Only the level is printed, not the base series fields.
     */
    override fun toString(): String {
        return "level= $level"
    }
}
