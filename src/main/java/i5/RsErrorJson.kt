package i5

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError

/**
 * An error as json, {"id": ..., "message": ..., "internalMessage": ...}, so a cached record keeps
 * the error of its last load.
 */
object RsErrorJson {

    fun write(error: RsError, map: MutableMap<String, JsonElement>) {
        JsonUtils.putString(map, "id", error.getErrorId())
        JsonUtils.putString(map, "message", error.getErrorMessage())
        JsonUtils.putString(map, "internalMessage", error.getInternalMessage())
    }

    fun read(json: JsonObject): RsError {
        val id = JsonUtils.getString(json, "id") ?: "error"
        return RsError(id, JsonUtils.getString(json, "message"), JsonUtils.getString(json, "internalMessage"))
    }
}
