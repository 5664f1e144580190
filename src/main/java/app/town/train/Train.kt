/*
 * Runs a train: a chain of vans laid end to end from x that moves sideways each tick. Its speed
 * eases toward targetVx and, when targetX is set, brakes so that it stops exactly there. While
 * state is 0, tick updates speed and position, calls exited() once the whole chain has passed the
 * edge, and plays a panned wheel knock. In any other state, stopTimer and then startDelay count
 * down to a restart. Taps switch between starting and braking, and the stationary flag, announced
 * through changeEvent, lasts stationaryDuration ms.
 */
package app.town.train

import car.WheelActor
import runtime.Clock
import util.Interpolation
import landscape2.LandscapeView
import rs.core.event.FunctionSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.InputEvent
import kotlin.math.abs
import kotlin.math.max

open class Train(landscapeView: LandscapeView, val type: String) : WheelActor(landscapeView, DisplayObjectContainer()) {
    /**
     * NaN means there is no stop point; updateSpeed brakes toward targetX only while it holds a
     * number.
     */
    var targetX = Float.NaN // empty means NaN
    val changeEvent = FunctionSignal()

    /**
     * These countdowns are in ms, and -1 means inactive; tick subtracts the elapsed time and acts
     * once a value drops below zero.
     */
    private var startDelay = -1L
    private var stopTimer = -1L
    private var stationaryTimer = -1L
    /**
     * Wait before restarting after a tap brake has brought the train to zero speed; updateSpeed
     * copies it into startDelay.
     */
    var brakeDelay = 60000L
    var stopWaitTime = 3000L
    var startWaitTime = 2000L
    /**
     * Each assignment also marks the train stationary and restarts stationaryTimer with the new
     * value.
     */
    var stationaryDuration = 4000L
        set(value) {
            field = value
            setStationary(true)
        }
    private var lastKnockTime = 0L
    private val vans = mutableListOf<Van>()
    private var stationary = false
    private var locomotive: TrainSoundView? = null
    private var vanChainLength = 0f
    /**
     * Set by a braking tap and read once speed reaches zero; cleared by a new tap or on entering
     * state 0.
     */
    private var brakeStopPending = false

    /** Cruise speed per ms, set by the spawner; start() accelerates towards it. */
    var speed = 0f

    init {
        // The default acceleration is kept in delta as well, so start() can restore it after doTap
        // has raised ax for braking.
        ax = 0.0001f * landscapeVectorScale
        delta = ax
        isInteractive = true
        isFlipX = true
        horizonOffset = 1500f * landscapeVectorScale
    }

    /**
     * The stationaryDuration assignment re-marks the train stationary, and start() then follows
     * after startWaitTime.
     */
    private fun resetAfterStop() {
        stopTimer = -1L
        stationaryDuration = 4000L
        startDelay = startWaitTime
        state = 4
    }

    /**
     * Emits only on a real change, but every true call restarts stationaryTimer.
     */
    private fun setStationary(value: Boolean) {
        if (stationary != value) {
            stationary = value
            changeEvent.emit(stationary)
        }
        if (value) stationaryTimer = stationaryDuration
    }

    fun setLocomotive(locomotive: TrainSoundView) {
        this.locomotive = locomotive
        addVan(locomotive)
    }

    /**
     * Appends behind the earlier vans: with lengths 100 and 80, the new van gets x = 180 and the
     * chain length becomes 180 plus its own length.
     */
    fun addVan(v: Van) {
        var x = 0f
        vans.forEach { x += it.length }
        v.x = x
        v.initMirror()
        container.addChild(v)
        vans.add(v)
        vanChainLength = x + v.length
    }

    fun getLocomotive(): TrainSoundView? = locomotive

    /** Length of the whole chain of vans. */
    fun getLength(): Float = vanChainLength

    fun isStationary(): Boolean = stationary
    fun isHalted(): Boolean = state == 3 || state == 1

    private fun playWheelKnock() {
        val soundPlayer = checkNotNull(landscapeView.getLandscapeContext().getSoundHandle())
        // For direction 1 or 2, atX is always the chain's lower end and toX its higher end.
        val atX = if (direction == 1) x else x - vanChainLength
        val toX = if (direction == 2) x else x + vanChainLength

        var pan = 0f
        val viewWidth = landscapeView.viewWidth

        // Pan stays 0 while the chain overlaps the view. A lower end at 1.2 × viewWidth gives pan
        // 1.4.
        if (atX > viewWidth) {
            val t = atX / viewWidth
            pan = 2 * t - 1
        }
        else if (toX < 0) {
            val t = toX / viewWidth
            pan = 2 * t - 1
        }
        // Maps vx from 0..viewScale*0.05 onto 0..1, then halves it.
        val maxVolume = Interpolation.mapRange(vx, 0f, landscapeView.viewScale * 0.05f, 0f, 1f) * 0.5f
        val hoffset = horizonOffset
        val volTo = Interpolation.mapRange(toX, -hoffset / 2, 0f, 0f, maxVolume)
        // Only volFrom reaches the player, and it uses volTo as its upper bound.
        val volFrom = Interpolation.mapRange(atX, viewWidth.toFloat(), viewWidth + hoffset / 2, volTo, 0f)

        soundPlayer.startSound("train/wheel_knock.mp3", volFrom, pan)
    }

    /**
     * The first call only primes the timestamp. After that a knock plays at most every 2000 ms,
     * and the timestamp advances even when vx is 0.
     */
    private fun tryPlayWheelKnock() {
        val now = Clock.now()
        if (lastKnockTime == 0L) lastKnockTime = now

        if (now > lastKnockTime + 2000) {
            if (vx > 0f) playWheelKnock()
            lastKnockTime = now
        }
    }

    private fun moveByVelocity(time: Long) {
        val p = vx * time.toFloat() * directionSign
        x += p
    }

    /**
     * If the remaining distance t is shorter than the stopping distance vx²/(2a), the deceleration
     * becomes vx²/(2t). With vx 0.2 and a 0.0001 the stopping distance is 200, so at t 100 it
     * rises to 0.0002, and the train aims at a crawl speed.
     */
    private fun updateSpeed(time: Long) {
        var changeA = ax
        if (!targetX.isNaN()) {
            // try to pass point or apply break
            val t = (targetX - this.x) * directionSign
            if (t > 0) {
                if (t < vx * vx / changeA / 2f) {
                    changeA = vx * vx / t / 2f
                    targetVx = 10f * landscapeVectorScale / 1000L
                    if (!stationary) stationaryDuration = 500L
                }
            }
            else {
                // Once x reaches or passes targetX, the train snaps there, halts and starts
                // stopTimer; the return skips the speed step.
                x = this.targetX
                vx = 0f
                targetVx = 0f
                targetX = Float.NaN
                state = 3
                stopTimer = stopWaitTime
                return
            }
        }

        if (!targetVx.isNaN() && vx != targetVx) {
            val dir = if (vx < targetVx) 1f else -1f
            val changeV = changeA * dir * time
            // This is true while the step still falls short of targetVx; otherwise vx is set
            // exactly to the target, so it never overshoots.
            if ((changeA * dir > 0f) == (targetVx - (vx + changeV) > 0)) {
                vx += changeV
            }
            else {
                vx = targetVx
                if (targetVx == 0f) {
                    // Zero speed halts the train; after a tap brake, startDelay schedules a
                    // restart.
                    state = 1
                    // check brake halt
                    if (brakeStopPending) {
                        brakeStopPending = false
                        startDelay = brakeDelay
                    }
                }
            }
        }
    }

    override var state: Int
        get() = super.state
        set(value) {
            super.state = value;
            // Entering state 0 drops any pending restart and brake flag.
            if (value == 0) {
                startDelay = -1;
                brakeStopPending = false
            }
        }

    override fun setDirection(value: Int) {
        super.setDirection(value)
        vans.forEach {
            it.refreshMirror()
        }
    }

    override fun doMotion(e: InputEvent) {
        super.doMotion(e)

        vans.forEach {
            if (it.globalHitTest(e.localX, e.localY)) {
                it.motion(e)
            }
        }
    }

    /**
     * With a zero target the tap starts the train; otherwise it brakes within 50 × scale. At scale
     * 1 and vx 0.2, ax = 0.04/100 = 0.0004.
     */
    override fun doTap(e: InputEvent) {
        super.doTap(e)
        brakeStopPending = false
        if (targetVx == 0f) {
            start()
            stationaryDuration = 4000L
        }
        else {
            val brakeDist = 50 * landscapeVectorScale
            ax = max(0.0001f * landscapeVectorScale, vx * vx / brakeDist / 2f)
            targetVx = 0f
            brakeStopPending = true

            if (abs(vx / landscapeVectorScale) > 0.12) {
                stationaryDuration = 500L
            }
        }
    }

    override fun start() {
        super.start()
        // Undoes any braking acceleration that a tap set.
        ax = this.delta
        targetVx = speed
    }

    override fun tick(time: Long) {
        super.tick(time)
        // Both state-0 paths return early, so stationaryTimer counts down only in other states.
        if (state == 0) {
            updateSpeed(time)
            if (vx == 0f) return
            moveByVelocity(time)
            // The chain must be fully beyond getNegatedOffset() or getHorizonY().
            if (direction == 1 && x + vanChainLength < getNegatedOffset() || direction == 2 && x - vanChainLength > getHorizonY()) {
                exited()
            }
            tryPlayWheelKnock()
            return
        }
        else {
            if (stopTimer != -1L) {
                stopTimer -= time;
                if (stopTimer < 0L) {
                    stopTimer = -1;
                    resetAfterStop()
                }
            }
            else if (startDelay != -1L) {
                startDelay -= time
                if (startDelay < 0L) {
                    startDelay = -1L
                    start()
                }
            }
        }
        if (stationaryTimer != -1L) {
            stationaryTimer -= time;
            if (stationaryTimer < 0L) {
                stationaryTimer = -1;
                setStationary(false)
            }
        }
    }

    override fun updateWheels() {}

    /** Plays the sound [name] from the train, at [volume]. */
    fun playSound(name: String, volume: Float) {
        spawnEffect(name, volume)
    }
}
