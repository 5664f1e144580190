package weather3

import ek.TextValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonUtils
import app.time2.NameHashes
/**
 * noTranslate is written only when true.
 */
class Description : TextValue() {
    var noTranslate: Boolean = false
        private set


    override fun reset() {
        super.reset()
        noTranslate = false
    }


    public override fun writeTo(map: MutableMap<String, JsonElement>) {
        super.writeTo(map)
        JsonUtils.putBooleanOrRemove(map, "no_translate", noTranslate, false)
    }

    public override fun readFrom(json: JsonObject?) {
        super.readFrom(json)

        // The flag is stored as a string and interpreted by NameHashes.isFlagSet, not as a JSON
        // boolean. A null object gives false.
        noTranslate = json != null && NameHashes.isFlagSet(JsonUtils.getString(json, "no_translate"))
    }


    fun copyFrom(d: Description) {
        super.copyFrom(d)

        noTranslate = d.noTranslate
    }

    override fun toString(): String {
        return super.toString() + ' ' + noTranslate
    }

}
