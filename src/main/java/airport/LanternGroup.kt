/*
 * Creates eight lanterns, lantern1_mc through lantern8_mc, each with pseudoZ 400.
 */
package airport

import landscape2.LandscapePart

class LanternGroup : LandscapePart("lanterns_mc") {

    init {
        var i = 0
        while (i < 8) {
            // The increment comes first, so names start at 1.
            i++
            val part = Lantern(400f, "lantern${i}_mc")
            addChild2(part)
        }
    }

    companion object {
    }
}
