package rallelix.radar

import yo.lib.mp.model.radar.AuthenticationData

/**
 * Gives the authentication data in place of the server's login.
 */
interface AuthProvider {
    fun fetchAuth(): AuthenticationData
}
