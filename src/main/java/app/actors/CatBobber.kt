/*
 * Moves one display object down from topY to bottomY, holds it there for a random time, moves it
 * back up, then finishes the script. onAdd picks a random x inset a quarter of the object's width
 * from left and right, and onUpdate derives y from the total elapsed time. onRemove detaches the
 * object unless the container is already disposed.
 */
package app.actors

import app.layers.RandomUtils
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import script.Script

class CatBobber(private val container: DisplayObjectContainer): Script() {
    companion object {
        val names = arrayOf("cat-01")
    }

    var topY = 0f
    var bottomY = 0f
    lateinit var mc: DisplayObject

    private var elapsed = 0f
    var left = 0f
    var right = 100f
    private var riseMs = 100f
    private var fallMs = 100f
    private var holdMs = 0f

    override fun onRemove() {
        if (!this.container.isDisposed()) {
            this.container.removeChild(mc)
        }
    }

    override fun onAdd() {
        elapsed = 0f
        holdMs = RandomUtils.randomFloatInRange(ActorDelays.catHoldRange())
        val dragLeft = left + DisplayUtil.getWidthOf(mc) / 4f
        val dragRight = right - DisplayUtil.getWidthOf(mc) / 4f

        mc.setX(RandomUtils.randomFloat(dragLeft, dragRight))
        mc.setY(topY)
        container.addChild(mc)
    }


    override fun onUpdate(dt: Long) {
        elapsed += dt
        // Phase lengths are subtracted in turn, and the first negative remainder picks the phase:
        // riseMs 100 with elapsed 25 gives t = -75 and p = 0.25, a quarter of the way down.
        var t = elapsed
        t -= riseMs
        if (t < 0f) {
            val p = 1 + t / riseMs
            mc.setY(topY + (bottomY - topY) * p)
            return
        }
        t -= holdMs
        if (t < 0f) {
            mc.setY(bottomY)
            return
        }
        t -= fallMs
        if (t < 0f) {
            val p = 1 + t / fallMs
            mc.setY(bottomY + (topY - bottomY) * p)
            return
        }
        finish()
    }
}
