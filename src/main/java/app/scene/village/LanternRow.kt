/*
 * Adds four Lantern parts, bound to lantern1_mc through lantern4_mc.
 */
package app.scene.village

import landscape2.LandscapePart

class LanternRow : LandscapePart() {
    init {
        for (i in 0 until 4) {
            val name = "lantern${i + 1}_mc"
            addChild2(Lantern(name))
        }
    }

    companion object
}
