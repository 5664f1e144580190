/*
 * Pairs parsed capabilities data with the Clock time at which it was obtained.
 */
package yo.lib.mp.model.radar

data class Capabilities(val capabilitiesData: CapabilitiesData,
                        val timestamp: Long)
