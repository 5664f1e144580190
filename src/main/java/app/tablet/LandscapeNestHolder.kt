package app.tablet

import app.track.RsBox
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeNest

abstract class LandscapeNestHolder: RsBox() {
    /**
     * Must be assigned before landscape is read, or the lateinit access throws.
     */
    lateinit var landscapeNest: LandscapeNest

    val landscape: Landscape get() = landscapeNest.landscape
}
