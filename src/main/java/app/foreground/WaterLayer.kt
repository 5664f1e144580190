package app.foreground

import app.landscape.items.SeasonalGroundPart

/**
 * The brook's water surface ("water_mc" in the landscape's art); in winter it shows its snow
 * (ice) variant like the other seasonal ground parts.
 */
class WaterLayer : SeasonalGroundPart("water_mc", WATER_Z) {
    init {
        winterOnly = true
    }

    companion object {
        /** Placeholder depth, that of the bridge and stones around the water (400). */
        const val WATER_Z = 400f
    }
}
