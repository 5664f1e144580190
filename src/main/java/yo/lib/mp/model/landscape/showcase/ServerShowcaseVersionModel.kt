/*
 * Reads only the versionTimestamp field from a server version response.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement

class ServerShowcaseVersionModel {
    var versionTimestamp: String? = null

    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseVersionModel {

            // The result's versionTimestamp is whatever JsonUtils.getString returns for the key.
            val versionTimestamp = JsonUtils.getString(json,"versionTimestamp")
            val result = ServerShowcaseVersionModel()
            result.versionTimestamp = versionTimestamp
            return result
        }

    }

}
