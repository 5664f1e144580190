package app.scenery

import app.landscape.items.SeasonalGroundPart

/**
 * The mountain layer that holds the peak: its snow shows in every season.
 */
class MountainPeak(name: String, pseudoZ: Float) : SeasonalGroundPart(name, pseudoZ) {
    init {
        setSnowVisible(true)
    }
}
