package app.tablet

import app.track.RsBox
import landscape2.Landscape
import landscape2.ScreenController as LandscapeNest

abstract class LandscapeNestHolder: RsBox() {
    /**
     * Must be assigned before landscape is read, or the lateinit access throws.
     */
    lateinit var landscapeNest: LandscapeNest

    @get:JvmName("landscapeValue")
    val landscape: Landscape get() = landscapeNest.landscape

    fun getLandscape(): Landscape = landscape
}
