/*
 * Builds five mountain layers from HEIGHTS, named mountain1_mc to mountain5_mc and each scaled by
 * its height. The third is a MountainPeak and the others are seasonal ground. A FireSmoke part is
 * added after all of them.
 */
package app.scenery

import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class Mountains(): LandscapePart("mountains_mc") {
    init {
        for(i in HEIGHTS.indices) {
            val h = HEIGHTS[i]
            val name = "mountain" + (i + 1) + "_mc"
            val part = if(i == 2) MountainPeak(name, h) else SeasonalGroundPart(name, h)
            if (i == 2 || i == 3) {
                part.winterOnly = true
            } else {
                part.winterOnly = true
            }
            part.setScale5(h)
            addChild2(part)
        }
        addChild2(FireSmoke())
    }

    companion object {
        private val HEIGHTS = floatArrayOf(750f, 1500f, 3 * 1000f, 5 * 1000f, 7 * 1000f)
    }
}
