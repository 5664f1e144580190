/*
 * Fetches radar tile bytes and logs in first when needed. getTile checks the shared YoModel.radar
 * authentication state, and if it is not valid, calls the synchronized ensureAuthenticated, which
 * runs refreshAuth and turns any exception into false. refreshAuth keeps a token until its age
 * reaches expiresIn seconds. On a fresh login it stamps the time, builds the Bearer header and
 * publishes the data to YoModel.radar, where getTile reads the header.
 */
package rallelix.radar

import app.credentials.Credentials
import runtime.Clock
import debug.DebugFlags
import kotlinx.serialization.SerializationException
import app.analytics.Logger
import app.analytics.Analytics2
import rs.core.severe
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData

/**
 * Reuses the authentication token between tile requests.
 */
class RadarTileFetcher(
    private val webClient: RallelixWebClient,
) {
    companion object

    private var authData: AuthenticationData? = null

    private fun isAuthValid(): Boolean {
        val authData = this.authData ?: return false
        // Integer division truncates: a token stamped 3 599 900 ms ago gives ageSec 3599, still
        // valid when expiresIn is 3600.
        val ageSec = (Clock.millis() - authData.timestamp) / 1000
        return ageSec < authData.expiresIn
    }

    private fun refreshAuth(): Boolean {
        if (authData != null && isAuthValid()) return true

        // Cleared first so that a failed login leaves no expired token cached in this instance.
        authData = null
        val login = checkNotNull(Credentials.login)
        val password = checkNotNull(Credentials.password)
        val authData = webClient.authenticate(login, password)
        sendAnalytics("auth")
        Logger.debug("YoRadar::RallelixWebClient", "authenticate: success=${authData != null}")
        if (authData != null) {
            authData.timestamp = Clock.millis()
            authData.authHeaderValue = "Bearer " + authData.accessToken
            this.authData = authData
            YoModel.radar.authenticationData = authData
        }
        return authData != null
    }

    private fun sendAnalytics(event: String) {
        Analytics2.logEvent("radar_rallelix", mapOf(
                "action" to event
        ))
    }

    fun getTile(x: Int, y: Int, z: Int, layerId: Int, time: String): ByteArray? {
        val radar = YoModel.radar

        // Validity is judged by YoModel.radar, not by this instance's authData, so refreshAuth may
        // return true without logging in again.
        if (!radar.isAuthenticationDatValid()) {
            val success = ensureAuthenticated()
            if (!success) {
                return null
            }
        }

        val authData = radar.authenticationData
        val authHeaderValue = authData?.authHeaderValue ?: return null
        var tile: ByteArray? = null
        try {
            tile = webClient.getTile(z, x, y, time, layerId, authHeaderValue)
            sendAnalytics("tile")
        } catch (e: Exception) {
            severe(e)
            return null
        }
        return tile
    }

    /**
     * Synchronized so that parallel tile requests do not each log in; in debug builds a
     * SerializationException is rethrown instead of being swallowed.
     */
    @Synchronized
    fun ensureAuthenticated(): Boolean {
        try {
            return refreshAuth()
        } catch (e: SerializationException) {
            if (DebugFlags.debug) {
                throw IllegalStateException(e)
            }
            severe(e)
        } catch (e: Exception) {
            severe(e)
        }
        return false
    }
}
