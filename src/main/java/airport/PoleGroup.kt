/*
 * Adds pole lights named pole2_mc through pole5_mc, each with the value 400.
 */
package airport

import landscape2.LandscapePart

class PoleGroup : LandscapePart("poles_mc") {

    init {
        var i = 1
        while (i < 5) {
            // i starts at 1 and is incremented before use, so the first name is pole2_mc.
            i++
            val part = PoleLight(400f, "pole${i}_mc")
            addChild2(part)
        }
    }

    companion object {
    }
}
