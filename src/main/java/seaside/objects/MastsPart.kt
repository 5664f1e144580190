/*
 * Makes every child of the masts container rock and bob in the wind. Attachment builds a MastSway
 * per child with a random start phase and speed. updateTilt then sets each amplitude from the
 * wind, recolors the masts, and starts or stops a timer ticking 30 times a second. Those ticks
 * rotate and lift the masts. The timer runs only while the landscape plays and the absolute wind
 * speed is above 2.
 */
package seaside.objects

import app.time.DelayTimer
import color.ColorTransforms
import debug.DebugFlags
import landscape4.UpdateDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.RenderStage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class MastsPart : LandscapePart("masts_mc") {
    // About 2 degrees in radians
    private var maxTilt: Float = 0.034906585f
    private var masts: Array<MastSway> = arrayOf()
    private val swayListener: SwayListener = SwayListener()
    private val swayTimer = DelayTimer(1000 / 30L)

    private inner class SwayListener : ObjectEventListener<Any?> {
        private fun onTick(timer: DelayTimer) {
            var i = 0
            val n = masts.size
            while (i < n) {
                val mast = masts[i]
                val fullTurn = PI * 2
                // Phase advance is per tick, so speed is divided by the 30 ticks a second; phase resets to 0
                // past a full turn.
                mast.phase += mast.angularSpeed / 30f
                if ((mast.phase > fullTurn)) {
                    mast.phase = 0F
                }
                val target = mast.displayObject
                // Amplitude is in degrees and converted to radians here; the same sine bobs y up
                // to 2 units around the rest height, so at phase PI/2 a 3 degree amplitude tilts 3
                // degrees with y at baseY + 2.
                target.rotation = ((mast.tiltAmplitude * sin(mast.phase.toDouble()) / 180f * PI).toFloat())
                target.y = (mast.baseY + 2f * sin(mast.phase.toDouble())).toFloat()
                i++
            }
        }

        override fun onEvent(value: Any?) {
            onTick(value as DelayTimer)
        }
    }

    private fun updateTilt() {
        // Amplitude is half the absolute wind speed, e.g. wind -6 gives every mast 3 degrees.
        val speed = abs(context.windSpeed()) / 2
        val n = masts.size
        var i = 0
        while (i < n) {
            val masts = masts[i]
            masts.tiltAmplitude = speed
            i++
        }
        updateMastTransforms()
        updateSwayTimer()
    }

    private fun updateMastTransforms() {
        // One transform from the first height entry is shared by every mast and applied down each
        // mast's subtree.
        val transform = ColorTransforms.create()
        val ts = Sea.steepHeights
        context.updateColorTransform(transform, ts[0])
        var i = 0
        val n = masts.size
        while (i < n) {
            val mast = masts[i]
            DisplayUtil.setColorTransformRecursive(mast.displayObject, transform)
            i++
        }
    }

    private fun updateSwayTimer() {
        val needed = isLandscapePlaying() && abs(context.windSpeed()) > 2
        swayTimer.setRunning(needed)
    }

    override fun onDetach() {
        masts = arrayOf()
        val swayTimer = swayTimer
        swayTimer.tickEvent.remove(swayListener)
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Stage or size changes redo amplitudes, colors and timer; a layout-only change just
        // recolors.
        if ((delta.stageChanged || delta.sizeChanged)) {
            updateTilt()
        } else if (delta.layoutChanged) {
            updateMastTransforms()
        }
    }

    override fun onVisibleChanged(v: Boolean) {
        updateSwayTimer()
    }

    override fun onAttachShallow() {
        val container = container
        val n = container.children.size
        var i = 0
        val arr = ArrayList<MastSway>()
        while (i < n) {
            val child = container.getChildAt(i)
            val baseY = child.y
            val phase = (RandomSource.nextFloat() * PI * 2.0).toFloat()
            // Speed is maxTilt times a random factor from 1 up to 1.25, so the masts drift out of
            // step.
            val angularSpeed = maxTilt * (RandomSource.nextFloat() / 4f + 1f)
            arr.add(MastSway(child).apply {
                this.baseY = baseY
                this.phase = phase
                this.angularSpeed = angularSpeed
            })
            i++
        }
        this.masts = arr.toTypedArray()
        updateTilt()
        val swayTimer = swayTimer
        swayTimer.tickEvent.add(this.swayListener)
    }
}
