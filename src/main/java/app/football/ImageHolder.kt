package app.football

import rs.lib.mp.pixi.TextureDisplayObject

/**
 * Holds an image together with its tolerance value.
 */
class ImageHolder {
    /**
     * The image texture object.
     */
    lateinit var image: TextureDisplayObject

    /**
     * Tolerance for this image, 0.001 by default.
     */
    var tolerance: Float = 0.001f

    var display: TextureDisplayObject
        get() = image
        set(value) {
            image = value
        }

    /** The turning speed, radians per millisecond. */
    var speed: Float
        get() = tolerance
        set(value) {
            tolerance = value
        }
}
