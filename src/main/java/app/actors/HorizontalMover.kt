/*
 * Slides one display object across a container at a constant speed in units per second and
 * finishes the script when it reaches the far end. The span is widened by half the object's width
 * on each side, and the object starts at the end that the sign of speed implies.
 */
package app.actors

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import script.Script

class HorizontalMover(private val container: DisplayObjectContainer): Script() {
    private var maxX = 0f
    private var position = 0f
    var left = 0f
    var right = 100f

    lateinit var mc: DisplayObject

    private var minX = 0f
    var speed = 1f


    override fun onRemove() {
        if (!this.container.isDisposed()) {
            this.container.removeChild(mc)
        }
    }

    override fun onAdd() {
        minX = left - DisplayUtil.getWidthOf(mc) / 2f
        maxX = right + DisplayUtil.getWidthOf(mc) / 2f
        position = if (speed > 0) minX else maxX
        mc.x = position
        container.addChild(mc)
    }

    override fun onUpdate(dt: Long) {
        // dt is in milliseconds, so speed 50 with dt 20 gives dx = 1. With speed 0 the object
        // stays at maxX and the script never finishes on its own.
        val dx = speed * dt / 1000f
        position += dx
        var stop = false
        if (dx > 0f) {
            if (position > maxX) {
                position = maxX
                stop = true
            }
        } else {
            if (position < minX) {
                position = minX
                stop = true
            }
        }
        mc.x = position
        if (stop) {
            finish()
        }
    }
}
