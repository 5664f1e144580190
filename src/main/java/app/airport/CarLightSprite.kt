package app.airport

import rs.lib.mp.pixi.ColorBox

/**
 * The light of a car going along the ramp: a small box that moves by [speed] each tick, to the
 * right when [isMovingRight].
 */
class CarLightSprite(width: Float, height: Float) : ColorBox() {
    var speed = 0f
    var isMovingRight = false

    init {
        setSize(width, height)
    }
}
