package wallpaper.view

import app.moment.AstroModel
import astro.SkyPosition
import landscape2.Landscape
import landscape2.LandscapeView

// The names the wallpaper views use for members that the landscape, the display tree and the
// controls hold under other names.

internal val AstroModel.value: SkyPosition
    get() = sunMoonState.sun

/** The layer width in pixels, over which the pivot is a fraction. */
internal val Landscape.horizonCount: Int
    get() = requireView().viewWidth

/** The view is sized and its landscape active (its parts attached), so its base line and clip can be read. */
internal val LandscapeView.isReady: Boolean
    get() = hasSize() && landscape.isActive
