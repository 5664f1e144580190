/*
 * Swings the children of a palm sprite whose names start with "leaf", driven by a repeating
 * DelayTimer. On each tick, every leaf's phase advances by an amount set by the wind, and its
 * rotation is set from the sine of that phase. setWind sets both speed and amplitude, and
 * setRunning starts or stops the timer. dispose stops the timer and drops the tick listener.
 */
package app.scene.village

import math.MathUtils
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import app.time.DelayTimer

class LeafSway(sprite: DisplayObjectContainer) {
    private val ticker: DelayTimer
    private val palm: DisplayObjectContainer = sprite
    private val leaves: Array<Leaf>
    private var wind = 0f
    private var amplitude = 1f


    private val tickListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            stepLeaves()
        }
    }

    private fun stepLeaves() {
        for (leaf in leaves) {
            swayLeaf(leaf)
        }
    }

    /**
     * Per tick the phase grows by 0.2 × wind degrees, in radians, and the rotation peaks at 2 ×
     * amplitude degrees. For example, wind 5 gives amplitude 4, a 1-degree step and an 8-degree
     * peak. Negative wind runs the phase backwards.
     */
    private fun swayLeaf(leaf: Leaf) {
        leaf.angle = (leaf.angle.toDouble() + 0.2f * wind * Math.PI / 180.0).toFloat()
        leaf.view.rotation = (Math.sin(leaf.angle.toDouble()) * amplitude * Math.PI / 180 * 2).toFloat()
    }

    fun dispose() {
        setRunning(false)
        ticker.tickEvent.remove(tickListener)
    }

    fun setRunning(value: Boolean) {
        if (value) {
            ticker.start()
        } else {
            ticker.stop()
        }
    }

    /**
     * Amplitude is 0.8 × |wind| but never below 3.2, the value reached at |wind| 4. For example,
     * wind 2 keeps 3.2 and wind 10 gives 8.
     */
    fun setWind(value: Float) {
        if (wind == value) return
        wind = value
        val absWind = Math.abs(value)
        amplitude = 0.8f * absWind
        if (absWind < 4) {
            amplitude = 3.2f
        }
    }

    init {
        ticker=DelayTimer(25L)
        ticker.tickEvent.add(tickListener)
        val count = palm.getChildren().size
        val leaves = ArrayList<Leaf>()
        // Children whose names start with "leaf" sway, each from a random start angle
        for (i in 0 until count) {
            val child = palm.getChildAt(i)
            // checkNotNull throws if any child has no name. Random whole-number start phases keep
            // the leaves out of step.
            val name = checkNotNull(child.getName())
            if (name.indexOf("leaf") == 0) {
                val leaf = Leaf(child)
                leaf.angle = MathUtils.floorFloatToInt(RandomSource.instance.nextFloat() * 360f).toFloat()
                leaves.add(leaf)
            }
        }
        this.leaves = leaves.toTypedArray()
    }
}
