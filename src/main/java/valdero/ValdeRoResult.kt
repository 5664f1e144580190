/*
 * Mutable holder of two landscape flags, both false by default, and a nullable id.
 */
package valdero

data class ValdeRoResult(
    var newLandscape: Boolean = false,
    var landscapeUpdated: Boolean = false,
    var landscapeId: String? = null
)
