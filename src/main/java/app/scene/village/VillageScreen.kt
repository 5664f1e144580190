/*
 * Builds the village scene under village_mc with pseudoZ 200: palms, houses, the lantern row and a
 * seasonal ground part for greenBack1_mc.
 */
package app.scene.village

import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class VillageScreen : LandscapePart("village_mc") {
    init {
        pseudoZ = 200f
        addChild2(Village())
        addChild2(VillageHouses())
        addChild2(LanternRow())
        addChild2(SeasonalGroundPart("greenBack1_mc", 200f))
    }

    companion object
}
