/*
 * Adds ten winter-only seasonal ground parts named fir0 to fir9, each given the matching value
 * from the distances table.
 */
package app.weather.scene

import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class FirLine : LandscapePart() {
    companion object {
        private val distances = doubleArrayOf(1200.0, 1000.0, 1000.0, 1000.0, 900.0, 700.0, 700.0, 500.0, 600.0, 500.0)
    }

    init {
        for (i in distances.indices) {
            val part = SeasonalGroundPart("fir" + i, distances[i].toFloat())
            part.winterOnly = true
            addChild2(part)
        }
    }
}
