package app.landscape.effects

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject

/**
 * An arrow image (wind direction, pressure trend, moon phase) that turns about its own centre: the
 * image's pivot is its centre and it sits at the origin, so setRotation or setAngle turn it in
 * place. Width and height are the image's.
 */
class ArrowSprite(val sprite: TextureDisplayObject) : DisplayObjectContainer() {
    init {
        // The pivot is in unscaled units, so the scaled size is divided by the scale.
        sprite.setPivotX(sprite.getWidth() / 2f / sprite.getScaleX())
        sprite.setPivotY(sprite.getHeight() / 2f / sprite.getScaleY())
        addChild(sprite)
    }

    fun getImage(): TextureDisplayObject = sprite

    /** The arrow's direction in radians. */
    fun setAngle(radians: Float) {
        setRotation(radians)
    }

    override fun getWidth(): Float = sprite.getWidth()

    override fun getHeight(): Float = sprite.getHeight()
}
