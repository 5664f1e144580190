package data

import landscape.sky.ClassicSkyController
import landscape2.LandscapePart
import sky.SkyModel

/**
 * The part of a landscape view that holds its sky. It has no display object of its own: the sky
 * controller places the sky in the view's container. The view sizes the sky's model to the
 * screen above the horizon.
 */
class DataContainer : LandscapePart() {
    @get:JvmName("skyController")
    val sky = ClassicSkyController()

    init {
        addChild(sky)
    }

    fun getRoot(): DataContainer = this

    /**
     * The model of the sky, which sizes and places the sky's layers.
     */
    fun getSky(): SkyModel = sky.model
}
