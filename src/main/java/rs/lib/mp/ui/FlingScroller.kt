/*
 * Turns touch samples into a decaying scroll velocity and emits the steps as FlingInertia events
 * on changed. onTouchDown starts a new sample list, onTouchMove appends deltas along one axis, and
 * startFling derives a velocity from the recent samples and starts a timer. Each tick converts the
 * elapsed time into whole frames, emitting a per-frame distance and decaying the velocity until it
 * drops below a threshold.
 */
package rs.lib.mp.ui

import runtime.Clock
import device.DeviceInfo
import graphics.math.Vec2
import math.MathUtils
import rs.core.event.Event
import rs.core.event.FunctionSignal
import app.time.DelayTimer
import rs.lib.mp.pixi.InputEvent

/**
 * Fling scroller that emits inertia steps after touch input.
 */
class FlingScroller {
    /**
     * Null until the first onTouchDown; until then onTouchMove ignores input and startFling
     * returns at once.
     */
    private var samples: ArrayList<TimedPoint>? = null
    private var velocity = 0f
    val changed = FunctionSignal()
    /**
     * True for every orientation except 1; it decides whether localX or localY becomes the first
     * coordinate, and only that coordinate feeds deltaPos.
     */
    private var invertDirection = true
    private val timer = DelayTimer(16)
    private val stopThreshold = .0001f
    private val maxVelocity = 0.1f
    private var lastTime: Long = -1
    /**
     * Scroller orientation (horizontal or vertical)
     */
    private var orientation: Int? = 2

    init {
        timer.tickEvent.connectFunction(this::tick)
    }

    /**
     * Disconnect from the timer and stop it.
     */
    public fun start() {
        timer.tickEvent.disconnectFunction(::tick)
        timer.stop()
    }

    /**
     * Compute fling velocity from the recent samples.
     */
    public val flingVelocity: Float
        get() {
            val now: Long = Clock.now()
            // Throws if read before any onTouchDown.
            val db: java.util.ArrayList<rs.lib.mp.ui.TimedPoint> = samples ?: throw IllegalStateException("Required value was null.")
            // drop samples older than 150 ms
            while (true) {
                // The oldest samples sit at the front, so trimming stops at the first one younger
                // than 150 ms.
                if (db.size.toLong() == 0L) break
                val p: rs.lib.mp.ui.TimedPoint = db[0]
                if (now - p.time < 150) break
                db.removeAt(0)
            }
            if (db.size == 0) {
                return 0f
            }
            var count = db.size
            var p: rs.lib.mp.ui.TimedPoint? = null
            var dSum = 0L
            var tSum = 0L
            var i = 0
            // Each float delta is truncated to a whole number before being added. The first sample
            // has zero deltas and adds nothing.
            while (i < count) {
                p = db[i]
                dSum += p.deltaPos.toLong()
                tSum += p.deltaTime.toLong()
                i++
            }
            // If the kept samples span under 20 ms, the result is 0. Example: three moves of 30
            // px, 10 ms apart, at density 2 give 90 / 2 / 30 = 1.5.
            if (tSum < 20) return 0f
            return (dSum / DeviceInfo.density() / tSum).toFloat()
        }

    /**
     * Start fling.
     */
    public fun startFling() {
        if (samples == null) return
        velocity = flingVelocity
        // Velocity is capped in both directions.
        if (velocity > maxVelocity) velocity = maxVelocity
        if (velocity < -maxVelocity) velocity = -maxVelocity
        // This must be set before the timer starts, because the first tick measures its elapsed
        // time from this moment.
        lastTime = Clock.now()
        timer.start()
    }

    /**
     * Stop fling.
     */
    public fun stop() {
        velocity = 0f
        timer.stop()
    }

    public fun onTouchDown(e: InputEvent) {
        val point = Vec2(if (invertDirection) e.localX else e.localY, if (invertDirection) e.localY else e.localX)
        val now: Long = Clock.now()
        val db = ArrayList<TimedPoint>()
        db.add(TimedPoint(now, point))
        samples = db
    }

    public fun onTouchUp() {}

    public fun onTouchMove(e: InputEvent) {
        val db: java.util.ArrayList<rs.lib.mp.ui.TimedPoint> = samples ?: return
        val now: Long = Clock.now()
        val point = Vec2(if (invertDirection) e.localX else e.localY, if (invertDirection) e.localY else e.localX)
        val p = TimedPoint(now, point)
        val last: rs.lib.mp.ui.TimedPoint = db[db.size - 1]
        p.deltaPos = (point.values[0] - last.point.values[0])
        p.deltaTime = (now - last.time).toFloat()
        db.add(p)
    }

    public fun onTouchCancel() {}

    /**
     * Sets scroller orientation (horizontal or vertical).
     */
    public fun setOrientation(value: Int?) {
        if (orientation == value) return
        orientation = value
        invertDirection = value == null || value != 1
    }

    private fun tick(timer: DelayTimer) {
        val now: Long = Clock.now()
        val dt = now - lastTime
        lastTime = now
        val FRAME_TIME = (1000.0 / 60).toFloat()
        // The remainder of dt is dropped, because lastTime is reset to now. Example: a dt of 33 ms
        // gives only 1 step.
        val stepCount: Int = MathUtils.floorFloatToInt(dt / FRAME_TIME)
        for (i in 0 until stepCount) {
            // This is taken before the decay. For example, a velocity of 0.1 at density 2 gives
            // about 3.33 px per frame.
            val velocityPerFrame = velocity * DeviceInfo.density() * FRAME_TIME
            velocity *= .95f
            // Once decayed below the threshold, the step already computed is not emitted. Starting
            // from 0.1, this happens after about 135 steps.
            if (Math.abs(velocity) < stopThreshold) {
                this.timer.stop()
                break
            }
            val inertia = FlingInertia(velocityPerFrame)
            changed.emit(inertia)
        }
    }

    /**
     * Inertial scrolling step info.
     */
    public class FlingInertia(public val speed: Float): Event("inertia")
}
