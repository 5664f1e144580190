package app.foreground

import app.landscape.items.SeasonalGroundPart

/**
 * The ground strip nearest to the viewer ("foreground_mc" in the landscape's art), dressed for
 * the season like the other ground parts.
 */
class ForegroundLayer : SeasonalGroundPart("foreground_mc", FOREGROUND_Z) {
    companion object {
        /** Placeholder depth: the original value is not in the tree. */
        const val FOREGROUND_Z = 200f
    }
}
