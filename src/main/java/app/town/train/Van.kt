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

    init {
        interactive = false
    }
}
