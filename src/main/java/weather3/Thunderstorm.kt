/*
 * Records whether a thunderstorm is present, plus an optional rate, inside a ValueSeries that
 * starts as "notProvided". setHave marks it usable. Sky writes it only when it is provided and
 * present, and turns its clouds overcast when isHave() is true after a read.
 */
package weather3

import ek.ValueSeries
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils

class Thunderstorm : ValueSeries() {

    private var have: Boolean = false

    private var rate: Float = Float.NaN

    init {
        status = "notProvided"
    }

    override fun reset() {
        super.reset()

        have = false
        rate = Float.NaN
    }

    override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)

        // have is written only when false, so a missing key means true.
        JsonUtils.putBooleanOrRemove(map, "have", have, true)
        JsonUtils.putDoubleOrRemove(map, "rate", rate)
    }

    override fun readFrom(json: JsonObject?) {
        super.readFrom(json)

        // A null object means no storm, while an object without the key means a storm, matching
        // the true default used by writeTo.
        have = false
        if (json != null) {
            have = JsonUtils.getBoolean(json, "have", true)
        }

        rate = JsonUtils.getFloat(json, "rate")
    }

    public fun isHave(): Boolean {
        return have
    }

    fun copyFrom(p: Thunderstorm) {
        super.copyFrom(p)
        have = p.isHave()
        rate = p.rate
    }

    fun setHave(have: Boolean) {
        status = null
        this.have = have
    }


    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("have=").append(isHave())
        if (!rate.isNaN()) {
            builder.append(", rate=").append(rate)
        }
        return builder.toString()
    }

}
