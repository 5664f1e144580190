/*
 * Adds ten winter-only seasonal ground children, named tree0 through tree9, all with the same 900
 * scale.
 */
package app.city

import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class TreesLandscape : LandscapePart("trees") {
    init {
        for (i in 0 until 10) {
            val name = ("tree" + i)
            val part = SeasonalGroundPart(name, 900f)
            part.winterOnly = true
            addChild2(part)
        }
    }

    companion object
}
