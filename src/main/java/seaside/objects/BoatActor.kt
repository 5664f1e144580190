/*
 * Physics actor whose horizontal speed is the speed factor times 20, mirrored when moving left; a
 * factor of -3 gives vx -60 and a flipped sprite.
 */
package seaside.objects

import rs.lib.mp.gl.actor.PhysicsActor
import rs.lib.mp.pixi.DisplayObject

class BoatActor(dob: DisplayObject) : PhysicsActor(dob) {
    private var speedFactor: Float = 1f

    init {
        name = "boat"
    }

    companion object {
    }

    private fun updateFlip() {
        vx = speedFactor * 20
        setFlipX(vx < 0f)
    }

    fun setSpeedFactor(value: Float) {
        if (speedFactor == value) return
        speedFactor = value
        updateFlip()
    }
}
