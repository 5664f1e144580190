/*
 * Pairs a palm sprite with a LeafSway and a WindItem named after the sprite, with mass between 4
 * and 5 and damping 0.9. update() disposes both, ending the palm.
 */
package app.scene.village

import physics.WindItem
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer

class SwayingPalm(sprite: DisplayObjectContainer) {
    private val sprite = sprite
    val physics: WindItem

    fun update() {
        physics.dispose()
        leafSway.dispose()
    }

    val leafSway: LeafSway

    init {
        physics = WindItem(sprite)
        physics.setName(sprite.getName())
        physics.mass = 4 + RandomSource.instance.nextFloat()
        physics.setDamping(0.9F)
        this.leafSway = LeafSway(sprite)
    }
}
