/*
 * Adds two winter-only seasonal ground children, mountain1 and mountain2, whose scales are the
 * distances 8000 and 15000 in that order.
 */
package app.city

import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class MountainsLandscape : LandscapePart("mountains") {
    init {
        val scales = DISTANCES

        for ((i, scale) in scales.withIndex()) {

            val name = ("mountain" + (i + 1))
            val part = SeasonalGroundPart(name, scale)
            part.winterOnly = true
            addChild2(part)
        }
    }

    companion object {
        private val DISTANCES = floatArrayOf(8000f, 15000f)
    }
}
