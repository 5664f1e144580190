package app.commento

import server.ServerConfig
import app.model.StoreConfig

/**
 * Constants and URL builders for the Commento service.
 *
 */
object CommentoUrls {

    val instance: CommentoUrls
        get() = this

    /**
     * The JSON content type.
     */
    private val contentTypeJson = "application/json"

    /**
     * The name of the HTTP header that specifies the request origin.
     */
    private val originHeader = "Origin"

    /**
     * The landscape server URL.
     *
     */
    val landscapeBaseUrl: String
        get() = "http://landscape." + StoreConfig.getDomain()

    /**
     * A new map is built on each access, so callers may change it safely. It holds only Origin,
     * set to the landscape URL. That URL always uses http, whatever ServerConfig's protocol is.
     */
    fun corsHeaders(): Map<String, String> {
            val result = LinkedHashMap<String, String>()
            result[originHeader] = landscapeBaseUrl
            return result
        }

    /**
     * The Commento base API URL.
     */
    private val baseUrl: String
        get() = ServerConfig.protocol + "commento." + StoreConfig.getDomain() + "/api/"

    /**
     * The Commento login with Google callback URL.
     */
    private val googleCallbackUrl: String
        get() = baseUrl + "oauth/acmeweather/callback"

    /**
     * The Commento login with Huawei callback URL.
     */
    private val huaweiCallbackUrl: String
        get() = baseUrl + "oauth/acmeweather/huawei_callback"

    /**
     * Builds the login URL to send the user to the Commento server to login via Google.
     *
     * @param commenterToken the commenter token
     * @param googleAccessToken the Google access token
     * @return the login URL
     */
    fun googleLoginUrl(commenterToken: String, googleAccessToken: String): String {
        // The tokens are inserted without URL encoding. Tokens containing "&", "=" or "#" would
        // corrupt the query string.
        return googleCallbackUrl +
                "?commenterToken=$commenterToken&googleAccessToken=$googleAccessToken"
    }

    /**
     * Builds the login URL to send the user to the Commento server to login via Huawei.
     *
     * @param commenterToken the commenter token
     * @param huaweiIdToken the Huawei account id token
     * @return the login URL
     */
    fun huaweiLoginUrl(commenterToken: String, huaweiIdToken: String): String {
        // The tokens are inserted without URL encoding, the same as in googleLoginUrl.
        return huaweiCallbackUrl +
                "?commenterToken=$commenterToken&idToken=$huaweiIdToken"
    }

    /**
     * Returns the new token endpoint.
     *
     * @return the new token URL
     */
    fun newTokenUrl(): String {
        // baseUrl already ends with "/", so this yields ".../api/commenter/token/new", with a
        // single slash.
        return baseUrl + "commenter/token/new"
    }

    /**
     * Returns the comment root list endpoint.
     *
     * @return the comment root list URL
     */
    fun rootListUrl(): String {
        return baseUrl + "comment/rootlist"
    }

    /**
     * Returns the commenter self endpoint.
     *
     * @return the commenter self URL
     */
    fun selfUrl(): String {
        return baseUrl + "commenter/self"
    }

    /**
     * Builds and returns a path for a landscape.
     *
     * @param shortLandscapeId the landscape id
     * @return the landscape path
     */
    fun shortLandscapePath(shortLandscapeId: String): String {
        // Returns a path, not a URL. For example, "abc" gives "/l/abc".
        return "/l/$shortLandscapeId"
    }

    fun banUrl(): String {
        return baseUrl + "commenter/ban"
    }

    fun unbanUrl(): String {
        return baseUrl + "commenter/unban"
    }

    fun bannedUrl(): String {
        return baseUrl + "commenter/banned"
    }

    fun updateNameUrl(): String {
        return baseUrl + "commenter/update-name"
    }
}
