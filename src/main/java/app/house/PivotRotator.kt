/*
 * Fakes a flat leaf swinging on a hinge by squashing a display object horizontally. Callers set a
 * target, a hinge side and an opening angle. rotateToMin and rotateToMax set a goal angle and
 * start a 33 ms timer. Each tick steps the current angle toward the goal and rebuilds the object's
 * custom transform from the position and extent saved when the target was attached.
 */
package app.house

import graphics.math.Vec2
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Matrix3Utils
import app.time.DelayTimer

class PivotRotator (target:DisplayObject? = null) {

    private lateinit var dob: DisplayObject
    private var currentAngle = 0f
    private var targetAngle = 0f
    /**
     * Position the target had when attached; the transform places the object from it, and it is
     * written back when the target is swapped.
     */
    private lateinit var location: Vec2
    private var minAngle = 0f
    /**
     * Degrees per second. With the 33 ms timer each tick moves 540 * 33 / 1000 = 17.82 degrees, so
     * going from 0 to 180 takes 11 ticks, the last one clamped.
     */
    private var rotationSpeed = 540f
    /**
     * Filled by computeExtent with the target's width and height at attach time; mode 2 uses the
     * width as the hinge distance.
     */
    private val pivotOffset = Vec2()


    /**
     * A change redraws at the current angle only; currentAngle itself is neither moved nor clamped
     * to the new limit.
     */
    var maxAngle = 180f
        set(e) {
            if (field == e) return
            field = e
            applyTransform()
        }

    private var mode = 1


    private val tickListener = object:ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            onTick()
        }

    }

    init {
        if (target != null) attachTarget(target)
    }

    /**
     * Declared after the init block. Attaching a constructor target there also applies no
     * transform until setMode, maxAngle or a tick does.
     */
    private val ticker = DelayTimer(33L).apply {
        tickEvent.addListenerNow(tickListener)
    }

    private fun attachTarget(newTarget:DisplayObject) {
        if (this::dob.isInitialized) {
            val oldTarget = dob
            if (oldTarget === newTarget) return;
            // Restore the previous object's position and size before switching
            oldTarget.x = location.values[0]
            oldTarget.y = location.values[1]
            DisplayUtil.setWidthOf(oldTarget, pivotOffset.values[0])
            DisplayUtil.setHeightOf(oldTarget, pivotOffset.values[1])
        }
        this.dob = newTarget
        // Replaces any existing custom transform; applyTransform requires it non-null and rebuilds
        // it in place.
        newTarget.customTransform = Matrix3Utils.identity3()
        location = Vec2(newTarget.x, newTarget.y)
        DisplayUtil.computeExtent(newTarget, pivotOffset)
    }

    private fun applyTransform() {
        if (!this::dob.isInitialized) return
        val target = this.dob
        val tr = checkNotNull(target.customTransform)
        if (mode == 1) {
            Matrix3Utils.resetTransform2d(tr)
            Matrix3Utils.translate(tr, 0f, 0f)
            // Horizontal scale is -((angle - 90) / 90): 0 degrees gives 1, 90 gives 0 (edge-on)
            // and 180 gives -1 (mirrored).
            Matrix3Utils.scale(tr, -((currentAngle - 90) / 90), 1f);
            Matrix3Utils.translate(tr, location.values[0] - target.pivotX, location.values[1] - target.pivotY);
        } else if (mode == 2) {
            Matrix3Utils.resetTransform2d(tr);
            // Shifting by the width before scaling and adding it back afterwards moves the hinge
            // to the far edge instead of the origin.
            Matrix3Utils.translate(tr, -pivotOffset.values[0], 0f);
            Matrix3Utils.scale(tr, -((currentAngle - 90) / 90), 1f);
            Matrix3Utils.translate(tr, (location.values[0] + pivotOffset.values[0]) - target.pivotX, location.values[1] - target.pivotY);
        }
        // Runs for any mode; a mode other than 1 or 2 leaves the matrix as it was.
        target.customTransformUpdated()
    }

    fun rotateToMin() {
        // No-op when already at or below the lower limit, so the timer is not started needlessly.
        if (currentAngle <= minAngle) return
        targetAngle = minAngle
        ticker.start()
    }

    fun stop() {
        // Also drops the tick listener, so afterwards the timer no longer drives onTick; reaching
        // a target only stops the timer.
        ticker.tickEvent.unsubscribe(tickListener)
        ticker.stop()
    }


    fun rotateToMax() {
        if (currentAngle >= maxAngle) return
        targetAngle = maxAngle
        ticker.start()
    }

    fun setTarget(value:DisplayObject) {
        if (this::dob.isInitialized) {
            if (dob === value) return
        }
        this.attachTarget(value)
        applyTransform()
    }

    fun setMode(j: Int) {
        if (mode == j) return
        mode = j
        applyTransform()
    }

    /** The side the leaf turns on, under the names the houses use: 1 left edge, 2 right edge. */
    fun setDirection(side: Int) = setMode(side)

    fun setSide(side: Int) = setMode(side)

    /** How far the leaf opens, in degrees (180 folds it right over). */
    fun setOffset(degrees: Float) {
        maxAngle = degrees
    }

    fun setDistance(degrees: Float) {
        maxAngle = degrees
    }

    fun setEnabled(value:Boolean) {
        ticker.setRunning(value)
    }

    fun onTick() {
        // ticker.delay is in milliseconds, turning the per-second speed into a per-tick step.
        val step = rotationSpeed * ticker.delay/1000f
        if (targetAngle > currentAngle) {
            currentAngle += step
            // Overshoot is clamped to the target and the timer stopped, so the final step can be
            // shorter than the others.
            if (currentAngle > targetAngle) {
                ticker.stop()
                currentAngle = targetAngle
            }
        } else if (targetAngle < currentAngle) {
            currentAngle -= step
            if (currentAngle < targetAngle) {
                ticker.stop()
                currentAngle = targetAngle
            }
        } else {
            ticker.stop()
        }
        applyTransform()
    }

    companion object {
    }
}
