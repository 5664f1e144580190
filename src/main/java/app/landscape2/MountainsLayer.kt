/*
 * Creates one seasonal mountain part for each value in heights, named mountain1_mc through
 * mountain5_mc. Each value is passed both to the part constructor and to setScale5.
 */
package app.landscape2

import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class MountainsLayer : LandscapePart("mountains_mc") {

    init {
        for ((i, z) in heights.withIndex()) {
            var part = SeasonalGroundPart("mountain${i + 1}_mc", z)
            part.setScale5(z)
            addChild(part)
        }

    }

    companion object {
        private var heights = floatArrayOf(1000f, 2000f, 5000f, 7000f, 10000f)
    }
}
