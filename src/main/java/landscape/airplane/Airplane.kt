/*
 * Animates a landscape airplane that drifts across the view and, when tapped, loops one or more
 * full circles before flying on. Each frame, tick first rotates the plane by the current turn
 * speed. Only in the flying state does it then ramp the turn speed toward its target and count
 * finished loops. After that it ramps the linear speed and moves the plane along its heading,
 * scaled by speed over distance. The tap handler starts a loop sequence and tick ends it, and the
 * two share busy, state, turnsRemaining and targetRotation.
 */
package landscape.airplane

import geometry.isBetweenAngles
import app.track.TapListener
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import landscape4.LandscapeContext
import landscape4.UpdateDelta
import landscape2.LandscapeView
import util.DirectionUtil
import random.RandomSource
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import app.random.randomFloatBetween
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class Airplane(landscapeView: LandscapeView, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {
    /**
     * Routes taps on this actor to stateListener; it is attached in doAdded and detached in
     * doRemoved.
     */
    private val actorEvents = TapListener()

    /**
     * Heading in [0, 2π) at which each loop ends; the tap sets it to the current rotation, so one
     * loop is one full circle.
     */
    private var targetRotation = 0f

    /**
     * Angular speed applied each tick, per ms; while it is zero the rotation step in tick is
     * skipped.
     */
    private var turnSpeed = 0f

    private var targetTurnSpeed = 0f

    /**
     * Set while a loop sequence runs so further taps are ignored; only the end of the last loop in
     * tick clears it.
     */
    private var busy = false

    /**
     * Loops left in the sequence; it drops by one each time the heading passes targetRotation.
     */
    private var turnsRemaining = 0

    /**
     * Holds idleState or flyingState from the companion; turn ramping and loop counting happen
     * only while flying, and the plane cannot exit the view then.
     */
    private var state = idleState

    /**
     * Linear speed per ms before the distance scaling in tick; it eases toward targetSpeed by
     * speedAcceleration per ms.
     */
    private var currentSpeed = 0.05f

    private var targetSpeed = 0.05f

    private var speedAcceleration = 0.0002f

    private var pitchRate = 5f

    /**
     * Change of turnSpeed per ms while ramping; the tap and the last half loop overwrite it.
     */
    private var turnAcceleration = 1.7453293e-6f

    private var speed = 1000f

    private var speedFactor = 0.5f

    // A tap makes the plane loop once, sometimes two or three times
    private val stateListener = object : TapListener.TapHandler() {
        override fun onTap(e: InputEvent) {
            if (busy) return
            busy = true
            targetTurnSpeed = 0.0026179939f
            turnAcceleration = 1.7453293e-6f
            // The loop speeds the plane up to 3.5 to 5 times its current speed, reached gradually
            // through the ramp in tick.
            targetSpeed = currentSpeed * randomFloatBetween(3.5f, 5f)
            state = getFlyingState()
            // Normalizes the heading into [0, 2π), so -0.05 becomes about 6.23 and can be compared
            // with the normalized angles in tick.
            targetRotation = ((rotation + 2.0 * PI) % (2.0 * PI)).toFloat()
            turnsRemaining = 1
            // 5% of taps give three loops, 15% give two and the rest give one.
            val r = RandomSource.nextDouble()
            if (r < 0.05) {
                turnsRemaining = 3
            } else if (r < 0.2) {
                turnsRemaining = 2
            }
        }
    }

    init {
        // nextId is shared by all planes, so each gets a distinct name.
        setName("airplane-" + nextId++)
        mcDirection = 1
        setDistanceMeters(1000f)
        // Taps reach the TapListener only when the actor is interactive.
        setInteractive(true)
    }

    private fun updatePlaneColorTransform() {
        // The color is computed for a point 1000 m beyond the plane's distance.
        val distance = getDistanceMeters() + 1000f
        val pair = requestColorTransform()
        LandscapeContext.fillColorTransform(landscapeView.context, pair, distance)
        applyColorTransform()
    }

    private val contextDeltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // Change events that arrive after disposal are ignored.
            if (isDisposed) return
            val delta = value.delta as UpdateDelta
            // Only full or lighting changes alter the color transform.
            if (delta.allChanged || delta.lightChanged) {
                updatePlaneColorTransform()
            }
        }
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setSpeedFactor(value: Float) {
        this.speedFactor = value
    }

    fun setPitchRate(value: Float) {
        this.pitchRate = value
    }

    fun setTurnAcceleration(value: Float) {
        this.turnAcceleration = value
    }

    fun setTargetTurnSpeed(value: Float) {
        this.targetTurnSpeed = value
    }

    fun setCurrentSpeed(value: Float) {
        currentSpeed = value
    }

    fun setTargetSpeed(value: Float) {
        targetSpeed = value
    }

    fun getSpeed(): Float {
        return speed
    }

    fun getSpeedFactor(): Float {
        return speedFactor
    }

    fun getCurrentSpeed(): Float {
        return currentSpeed
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.context.changeEvents.add(contextDeltaListener)
        actorEvents.attach(this, stateListener)
        // Applies the colors at once instead of waiting for the first change event.
        updatePlaneColorTransform()
    }

    override fun doRemoved() {
        landscapeView.context.changeEvents.remove(contextDeltaListener)
        actorEvents.detach()
        super.doRemoved()
    }

    override fun getColor() = super.getColor()

    override fun setColor(value: Int) {
        // Tints the child named "color" rather than calling the base implementation.
        val movie = container.getChildByName("color")
        movie.setColorLight(value)
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        var turnDone = false
        if (turnSpeed != 0f) {
            // Rotation step for this frame, signed by the direction factor; it uses the turn speed
            // ramped on the previous tick, so the first tick after a tap does not rotate.
            val pitch = -turnSpeed * DirectionUtil.directionFactor(direction) * dt.toFloat()
            val start = ((rotation + 2 * PI) % (2 * PI)).toFloat()
            val rotation = ((start + pitch + 2 * PI) % (2 * PI)).toFloat()
            // The loop is done when targetRotation lies on the arc swept this tick, with pitch <
            // 0f giving the sweep direction, or when it is hit exactly.
            turnDone = isBetweenAngles(start, rotation, targetRotation, pitch < 0f) || rotation == targetRotation
            // On the last loop, slow the turn down once the plane passes the half circle
            if (isBetweenAngles(start, rotation, PI.toFloat(), pitch < 0f) || rotation == PI.toFloat()) {
                // Earlier loops keep the fast values set by the tap.
                if (turnsRemaining == 1) {
                    targetTurnSpeed = 0.0006981317f
                    turnAcceleration = 1.0471975e-6f
                }
            }
            setRotation(rotation)
        }
        if (state == flyingState) {
            if (turnSpeed != targetTurnSpeed) {
                var acceleration = (if (turnSpeed < targetTurnSpeed) turnAcceleration else -turnAcceleration) * dt
                // Steps only if the step does not pass the target: from 0 with a step of about
                // 0.000028 per 16 ms, the product stays positive; once a step would cross
                // 0.0026179939, the product turns non-positive and turnSpeed snaps to the target.
                if ((targetTurnSpeed - (turnSpeed + acceleration)) * acceleration > 0) {
                    turnSpeed += acceleration
                } else {
                    turnSpeed = targetTurnSpeed
                }
            }
            if (turnDone) {
                turnsRemaining -= 1
                if (turnsRemaining == 0) {
                    state = idleState
                    turnSpeed = 0f
                    targetTurnSpeed = 0f
                    // Snaps to the exact start heading, dropping any overshoot from the last step.
                    setRotation(targetRotation)
                    busy = false
                } else if (RandomSource.nextDouble() < 0.5 && turnsRemaining == 1) {
                    targetSpeed *= 1.2f
                }
            }
        }
        if (currentSpeed != targetSpeed) {
            var acceleration = (if (currentSpeed < targetSpeed) speedAcceleration else -speedAcceleration) * dt
            // Same no-overshoot rule: with currentSpeed 0.199, target 0.2 and step 0.0032, the
            // product is negative, so currentSpeed becomes exactly 0.2.
            if ((targetSpeed - (currentSpeed + acceleration)) * acceleration > 0) {
                currentSpeed += acceleration
            } else {
                currentSpeed = targetSpeed
            }
        }

        // Nearer planes move faster on screen: speed 1000 gives 0.5 at 2000 m and 2 at 500 m.
        val factor = speed / distanceMeters
        val rot = rotation
        // Direction 2 turns the heading by π: at rotation 0 it gives dx = +1 (moving right), while
        // direction 1 gives dx = -1 (moving left).
        val rotErr = (if (direction == 2) rot + PI.toFloat() else rot).toDouble()
        val dy = -sin(rotErr).toFloat()
        val dx = -cos(rotErr).toFloat()
        val x = dx * currentSpeed * dt * factor
        val y = dy * currentSpeed * dt * factor
        worldX += x
        worldY += y
        // exited fires only once the plane is a full width past the edge it moves toward, and
        // never while a loop runs.
        if (x < 0f) {
            if (worldX + width < 0f && state != flyingState) exited()
        } else if (worldX - width > landscapeView.getViewWidth() && state != flyingState) exited()
    }

    companion object {
        private var nextId = 0

        private var idleState = 0

        private var flyingState = 1

        fun getFlyingState() = flyingState
    }

}
