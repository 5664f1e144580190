/*
 * Holds a fog or mist reading as a ValueSeries with a type string, starting as "notProvided".
 * Visibility reads a "fog" type as 500 m and any other non-null type as 2,000 m.
 */
package weather3

import ek.ValueSeries
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils

class Mist : ValueSeries() {

    init {
        status = "notProvided"
    }


    var type: String? = null


    override fun reset() {
        super.reset()
        type = null
    }

    public override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)

        JsonUtils.putString(map, "type", type)
    }

    public override fun readFrom(json: JsonObject?) {
        super.readFrom(json)

        // A null object leaves type null, which Sky treats as no mist when writing.
        type = json?.let { JsonUtils.getString(it, "type") }
    }


    fun copyFrom(p: Mist) {
        super.copyFrom(p)

        this.type = p.type
    }


    override fun toString(): String {
        return "type=" + type
    }


}
