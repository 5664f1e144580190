package birds

import rs.lib.mp.pixi.DisplayObject

/**
 * One bird of a flock: its place in the scene (x, y on the scene's container, z the depth from 0
 * to the scene's scale), its speed per second and the display object drawn for it.
 */
class Bird(val kind: String, val scene: BirdScene, val displayObject: DisplayObject) {
    val position = Vec3()
    val velocity = Vec3()
    val sounds = BirdSounds(this)

    /**
     * Moves the bird by its velocity over dt milliseconds and places its display object there.
     */
    fun update(dt: Long) {
        val step = velocity.copy()
        step.scale(dt / 1000f)
        position.add(step)
        displayObject.x = position.x
        displayObject.y = position.y
        sounds.update(dt)
    }
}
