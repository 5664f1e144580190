package n6

import org.json.JSONObject

/** Reads fields of org.json objects; a null object or a missing or null field reads as null. */
object JsonFieldReader {
    @JvmStatic
    fun getStringField(json: JSONObject?, name: String): String? {
        if (json == null || json.isNull(name)) {
            return null
        }
        return json.getString(name)
    }
}
