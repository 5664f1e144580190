/*
 * Landscape panel built on a ScreenController that starts expanded unless DebugFlags.isTablet is
 * set, and reports a fixed style name.
 */
package app.tablet

import app.landscape.effects.LandscapePanel
import landscape2.ScreenController
import debug.DebugFlags

class WallpaperLandscapePanel(landscapeNest: ScreenController) : LandscapePanel(landscapeNest) {

    init {
        if (!DebugFlags.isTablet) {
            expanded = true
        }
    }

    companion object {
    }

    private val panelName = "WallpaperLandscapePanel"
    override fun getStyleName(): String {
        return panelName
    }

}
