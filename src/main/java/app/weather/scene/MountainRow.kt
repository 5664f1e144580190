/*
 * Adds four winter-only seasonal ground parts, mountain1 to mountain4 and numbered from one, with
 * values from 2500 to 12000.
 */
package app.weather.scene

import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class MountainRow() : LandscapePart() {
    companion object {
        private val distances = doubleArrayOf(2500.0, 4000.0, 6000.0, 12000.0)
    }

    init {
        for (i in distances.indices) {
            val part = SeasonalGroundPart("mountain" + (i + 1), distances[i].toFloat())
            part.winterOnly = true
            addChild2(part)
        }
    }
}
