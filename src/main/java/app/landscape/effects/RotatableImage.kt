/*
 * Wraps an image in a square control sized to its larger side and rotates it about its centre.
 */
package app.landscape.effects

import app.button.RsControl
import kotlin.math.floor
import rs.lib.mp.pixi.TextureDisplayObject

class RotatableImage(val image: TextureDisplayObject) : RsControl() {
    fun setAngle(v: Float) {
        // Adds pi, so angle 0 shows the image turned half a turn.
        image.setRotation((v + Math.PI).toFloat())
    }

    init {
        var w = Math.max(image.getWidth(), image.getHeight())
        setSize(w, w)
        image.setPivotX(floor((image.getWidth() / 2f / image.getScaleX())))
        image.setPivotY(floor((image.getHeight() / 2f / image.getScaleY())))
        image.setX(floor((w / 2f).toDouble()).toFloat())
        image.setY(floor((w / 2f).toDouble()).toFloat())
        addChild(image)
    }
}
