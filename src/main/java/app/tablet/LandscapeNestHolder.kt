/*
 * Exposes the ScreenController's Landscape; landscapeNest must be assigned before either accessor
 * is read.
 */
package app.tablet

import app.track.RsBox
import landscape2.Landscape
import landscape2.ScreenController
abstract class LandscapeNestHolder: RsBox() {
    lateinit var landscapeNest: ScreenController

    @get:JvmName("landscapeValue")
    val landscape: Landscape get() = landscapeNest.landscape

    fun getLandscape(): Landscape = landscape
}
