/*
 * Builds the back land layer at pseudo-depth 300 by adding a ground image child and then a
 * seasonal trees child.
 */
package app.landscape2

import app.landscape.items.GroundImageItem
import app.landscape.items.SeasonalGroundPart
import landscape2.LandscapePart

class BackLandLayer : LandscapePart("backLand_mc") {

    init {
        pseudoZ = 300f

        var part: LandscapePart = GroundImageItem("ground_mc", 150f, 300f)
        addChild(part)

        part = SeasonalGroundPart("trees_mc", 300f)
        addChild(part)

    }

    companion object
}
