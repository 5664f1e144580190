/*
 * A thin red marker actor for the landscape, 1 by 20 units scaled by the view, pivoted at its
 * bottom centre, with depth sorting enabled.
 */
package app.village

import landscape2.LandscapeView
import rs.lib.mp.pixi.ColorBox
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class FlagActor(view: LandscapeView) : LandscapeActor(
    view, ColorBox().apply {
        width = 1 * view.getViewScale()
        height = 20 * view.getViewScale()
        color = 0xAF1900
        pivotX = this.width / 2
        pivotY = this.height
    }
) {
    init {
        isZOrderUpdateEnabled = true
        name = "flag"
    }
}
