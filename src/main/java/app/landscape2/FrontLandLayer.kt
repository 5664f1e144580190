/*
 * Builds the front land layer at pseudo-depth 250 from a ground image and a seasonal agava part,
 * each scaled with setScale5 before it is added.
 */
package app.landscape2

import app.landscape.items.GroundImageItem
import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class FrontLandLayer : LandscapePart("frontLand_mc") {
    /**
     * Overridden with an empty body, so nothing runs here on a shallow attach.
     */
    override fun onAttachShallow() {
    }

    init {
        var part: LandscapePart
        pseudoZ = 250f

        part = GroundImageItem("ground_mc", 10f, 250f)
        part.setScale5(250f)
        addChild(part)

        part = SeasonalGroundPart("agava_mc", 10f)
        part.setScale5(200f)
        addChild(part)
    }

    companion object
}
