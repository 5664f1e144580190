/*
 * Builds the hills landscape part with one child per configured distance threshold, named hill1,
 * hill2 and so on. The first two get dedicated scenes and the rest get winter-only seasonal
 * ground.
 */
package app.village

import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class HillsGroup : LandscapePart("hills") {
    init {
        var i = 0
        val length = DistanceThresholds.getDistances().size
        // The counter is incremented before the name is built, so threshold index 0 becomes
        // "hill1" and index 2 becomes "hill3".
        while (i < length) {
            var distance = DistanceThresholds.getDistances()[i]
            i++
            var name = "hill" + i
            val ground: LandscapePart
            if (name == "hill1") {
                ground = HillSceneOne(distance)
            } else if (name == "hill2") {
                ground = HillSceneTwo(distance)
            } else {
                ground = SeasonalGroundPart(name, distance)
                ground.setDistance(distance)
                ground.winterOnly = true
            }
            addPart(ground)
        }
    }
}
