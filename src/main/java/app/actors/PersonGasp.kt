/*
 * Shows one figure that grows, fades in and drifts between two random x positions, waits a random
 * cooldown, then runs the same motion backward and finishes the script. onAdd picks the name set
 * from gender, rolls the cooldown and the two positions, and adds the object fully transparent at
 * its minimum scale. onUpdate derives scale, x and alpha from the total elapsed time. onRemove
 * detaches the object only while its parent is still this container.
 */
package app.actors

import app.layers.RandomUtils
import app.util.DelayRange
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import script.Script
import kotlin.math.min

class PersonGasp(private val container: DisplayObjectContainer): Script() {
    companion object {
        private val manNames = arrayOf("man_gasp-01", "man_gasp-02")

        private val womanNames = arrayOf("woman_hmm-01", "woman_hmm-02", "woman_hmm-03", "woman_hmm-04")

        /**
         * These are the bounds for the random pause between fade-in and fade-out, in the same
         * units as dt.
         */
        private val intervalRange = DelayRange(2000f, 60000f)
    }

    private var cooldown = 0f

    var startY = 0f
    var gaspY = 0f

    lateinit var mc: DisplayObject

    private var elapsed = 0f
    private var startX = 0f
    private var endX = 0f
    var names: Array<String>? = null
        private set
    var gender = 0
    var left = 0f

    var right = 100f
    var flipped = false


    private var fadeInMs = 3000f
    private var holdMs = 1000f
    var baseScale = 1f
    private var minScaleRatio = 0.75f
    private var endScale = 1f

    override fun onRemove() {
        if (!this.container.isDisposed()) {
            val p = mc.parent
            if (p !== container) {
                severe("bad parent, mc.parent=" + mc.parent)
            } else {
                this.container.removeChild(mc)
            }
        }
    }

    override fun onAdd() {
        names = if (gender == 1) manNames else womanNames
        elapsed = 0f
        cooldown =  RandomUtils.randomFloatInRange(intervalRange)
        mc.scaleX = baseScale
        if (flipped) {
            mc.scaleX = -mc.scaleX
        }
        mc.scaleY = baseScale
        // The drift range is measured while the scale is still baseScale, before the object is
        // shrunk to its starting size below.
        val dragLeft = left + DisplayUtil.getWidthOf(mc) / 4f
        val dragRight = right - DisplayUtil.getWidthOf(mc) / 4f
        mc.scaleX = baseScale * minScaleRatio
        mc.scaleY = baseScale * minScaleRatio
        startX = RandomUtils.randomFloat(dragLeft, dragRight)
        endX = RandomUtils.randomFloat(dragLeft, dragRight)

        mc.x = startX
        mc.y = startY
        mc.alpha = 0f

        container.addChild(mc)
    }

    override fun onUpdate(dt: Long) {
        elapsed += dt
        var t = elapsed
        t -= fadeInMs
        if (t < 0f) {
            // With fadeInMs 3000, elapsed 1500 gives t = -1500 and p = 0.5, so the scale is
            // baseScale times 0.875 and x sits halfway to endX.
            val p = 1 + t / fadeInMs
            mc.scaleX = baseScale * (minScaleRatio + (endScale - minScaleRatio) * p)
            mc.scaleY = baseScale * (minScaleRatio + (endScale - minScaleRatio) * p)
            mc.x = startX + (endX - startX) * (1 + t / fadeInMs)
            mc.alpha = min(1f, p)
            return
        }
        t -= cooldown
        if (t < 0f) return
        t -= holdMs
        if (t < 0f) {
            // p runs from 0 to 1 over holdMs, and the fade-in formulas are applied with 1 - p, so
            // the figure shrinks, fades and drifts back to startX.
            val p = 1 + t / holdMs
            mc.scaleX = baseScale * (minScaleRatio + (endScale - minScaleRatio) * (1 - p))
            mc.scaleY = baseScale * (minScaleRatio + (endScale - minScaleRatio) * (1 - p))
            mc.x = endX + (startX - endX) * p
            mc.alpha = min(1f, 1 - p)
            return
        }
        finish()
    }
}
