/*
 * Moves a walker toward a target x and z as a subscript of a MapTarget host, and shares the host's
 * spine actor. On init it takes one of two paths. When the target is far enough, it takes one
 * random-length step along the straight line from the start point to the target, then hands over
 * to the host's next behavior. When the walker is close, or the step would overshoot, it queues
 * one move onto the target and ends. onActivate records the start point, and interpolateZ reads it
 * for every step.
 */
package app.walk

import app.animal.action.EndAction
import app.animal.action.MoveAction
import app.village.ScriptBase2
import util.DirectionUtil
import graphics.math.Vec2
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random
import app.analytics.Logger

/**
 * Walks to a target point, in random steps while it is still far away.
 */
class ChillWalk(host: MapTarget, private val targetX: Float, f: Float) : MapTarget("chill", host.spineActor, 0) {
    constructor(host: MapTarget, v: Vec2) : this(host, v.values[0], v.values[1])

    private val host: MapTarget = host
    private var startX = Float.NaN
    private var startZ = Float.NaN
    /**
     * A NaN z keeps the depth the actor had when this walk was built.
     */
    private val targetZ = if (f.isNaN()) actor.worldZ else f
    private var decayRate = 0.1f
    private var isFixed = false
    private var isVisible = true

    /**
     * Steps f along the facing direction from the current x, taking z from the start-to-target
     * line; the move waits a cycle and stops at its end.
     */
    private fun chillByStep(f: Float) {
        val lxAtH = actor.worldX + DirectionUtil.sign(directionIndex) * f
        val lzAtH = interpolateZ(lxAtH)
        addCommand(MoveAction(Vec2(lxAtH, lzAtH)).also {
            it.setWaitCycle(true)
            it.setStop(true)
        })
    }

    // Linear z between the start point and the target
    private fun interpolateZ(f: Float): Float {
        if (startZ == targetZ) return startZ
        // Example: start (0, 100), target (1000, 200) and f = 250 give 100 + 250 * 100 / 1000 =
        // 125.
        return startZ + (f - startX) * (targetZ - startZ) / (targetX - startX)
    }

    private fun chillAtTarget() {
        addCommand(MoveAction(Vec2(targetX, targetZ)).also {
            it.setWaitCycle(isVisible)
            it.setExact(isFixed)
        })
    }

    public override fun onInit() {
        val worldX = actor.worldX
        if (abs(targetX - worldX) > 250f) {
            val decayRate = this.decayRate
            // With decayRate 0.1, 200 / 0.1 = 2000, so the step is 50 + 1950 * r, from 50 up to
            // just under 2000; a rate at or below 0.01 uses 1000 instead of 200 / rate.
            val step = max(0f, (if (decayRate > 0.01) 200f / decayRate else 1000f) - 50f) * Random.nextFloat() + 50f
            if (step < abs(targetX - worldX)) {
                chillByStep(step)
                val interval = 200f
                enqueueCallback {
                    if ((targetX - worldX) * DirectionUtil.sign(directionIndex) < 0) {
                        Logger.setFloatKey("distance", targetX - worldX)
                        Logger.setFloatKey(interval.toString(), interval)
                        Logger.reportError("chill out of range")
                    }
                }
                // Runs the host's next behavior after the step; when the host has none, nothing
                // more is queued here.
                host.nextBehavior?.let {
                    runSubScript(it)
                }
                return
            }
        }
        chillAtTarget()
        addCommand(EndAction())
    }

    override fun onDeactivate() {}

    override fun onActivate() {
        inertiaMode = ScriptBase2.Inertia.NO_INERTIA
        startX = actor.worldX
        startZ = actor.worldZ
    }
}
