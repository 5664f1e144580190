package app.town.train

import car.WheelActor
import landscape2.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class Van(val train: Train, landscapeView: LandscapeView, dob: DisplayObject) : WheelActor(landscapeView, dob) {
    var length = 0f

    private fun mirrorChildren(container: DisplayObjectContainer) {
        container.children.forEach {
            if (it.data == "mirror") {
                // Children tagged "mirror" are flipped opposite to the train's direction sign, and
                // the walk is recursive so nested containers are covered too.
                it.scaleX = -train.directionSign.toFloat()
            }
            if (it is DisplayObjectContainer) {
                mirrorChildren(it)
            }
        }
    }

    /**
     * Must run after the van is built; direction changes call refreshMirror to redo this.
     */
    fun initMirror() {
        mirrorChildren(container)
    }

    fun refreshMirror() {
        mirrorChildren(container)
    }

    private var carLength = 0f
    private var gap = 0f

    /**
     * The van's place in the chain is its body length plus the gap left before the next van.
     */
    fun setCarLength(value: Float) {
        carLength = value
        length = carLength + gap
    }

    fun setGap(value: Float) {
        gap = value
        length = carLength + gap
    }

    /**
     * Wheel turn in radians per unit of travel: one over the first wheel's radius, 0 while the
     * van has no wheel.
     */
    fun getWheelRotationFactor(): Float {
        val wheel = wheel1 ?: return 0f
        val radius = wheel.width / 2f
        return if (radius == 0f) 0f else 1f / radius
    }

    fun getFirstWheel(): DisplayObject? = getWheel1Rotated()

    fun getSecondWheel(): DisplayObject? = getWheel2Rotated()

    init {
        isInteractive = false
    }
}
