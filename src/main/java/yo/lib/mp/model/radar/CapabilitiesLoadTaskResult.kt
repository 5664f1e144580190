/*
 * Holds the optional authentication data and capabilities produced by one load.
 */
package yo.lib.mp.model.radar

data class CapabilitiesLoadTaskResult(
    var authenticationData: AuthenticationData?,
    var capabilities: Capabilities?,
)
