/*
 * Holds a token response. parseJson fills tokenType, expiresIn and accessToken, while timestamp
 * and authHeaderValue stay at their defaults for CapabilitiesLoadTask to set.
 */
package yo.lib.mp.model.radar

import app.json.JsonUtils
import kotlin.jvm.JvmField
import kotlinx.serialization.json.JsonElement

class AuthenticationData {
    var tokenType: String? = null
    @JvmField
    var expiresIn = 0
    @JvmField
    var accessToken: String? = null

    @JvmField
    var timestamp: Long = 0

    /**
     * Could be used as HTTP authorization header.
     */
    @JvmField
    var authHeaderValue: String? = null

    companion object {
        /**
         * Returns null when token_type or access_token is absent; a missing expires_in becomes 0.
         */
        fun parseJson(json: JsonElement): AuthenticationData? {
            val tokenType = JsonUtils.getString(json, "token_type") ?: return null
            val expiresIn = JsonUtils.getIntOr(json, "expires_in", 0)
            val accessToken = JsonUtils.getString(json, "access_token") ?: return null
            val out = AuthenticationData()
            out.tokenType = tokenType
            out.expiresIn = expiresIn
            out.accessToken = accessToken
            return out
        }
    }
}
