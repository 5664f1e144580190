/*
 * Moves the horse along x one step at a time, optionally toward a target. onStart may first queue
 * a TurnScript and a WalkScript, or only a WalkScript when the horse is standing. startStep then
 * runs the shared TrackStepScript while a DelayTimer shifts worldX on each tick. After every step
 * an arrival check finishes the run once worldX passes targetX. The timer is created in onStart
 * but is only set running in startStep.
 */
package app.horse2

import debug.DebugFlags
import app.horse.HorseActor
import rs.core.event.ObjectEventListener
import rs.core.severe
import script.Script
import script.SequenceScript
import app.time.DelayTimer

class RunScript(horse: HorseActor) : HorseScript(horse) {
    private val stepScript = TrackStepScript(horse)
    private var stepDistance = 1f
    /**
     * Direction of the last step this instance started. 0 means no step has been started yet; a
     * later change of direction forces a turn.
     */
    private var prevDirection: Int = 0
    /**
     * NaN means there is no target: no turn toward it and no arrival check.
     */
    private var targetX = Float.NaN
    private var timer : DelayTimer? = null
    /**
     * Speed multiplier for the step animation and the move timer.
     */
    var speedScale: Float = 1f
        private set

    fun setStepCount(stepCount: Int) {
        stepScript.setStepCount(stepCount)
    }

    fun setTargetXScaled(targetXScaled: Float) {
        // The scaled value is divided by actor.zScale; for example, 300 with a zScale of 2 stores
        // 150.
        this.setTargetX(targetXScaled / actor.zScale)
    }


    fun setTargetX(targetX: Float) {
        this.targetX = targetX
    }

    override fun onEnabledChanged(enabled: Boolean) {
        // Before startStep the timer has not been started, so there is nothing to update.
        if (!stepScript.isRunning) {
            return
        }

        stepScript.isEnabled = enabled
        applyTimer()
    }

    override fun onStart() {
        val horse = horse
        if (horse.isDisposed) {
            severe("disposed, horse.script=${horse.script}, timer=$timer")
            return
        }

        // With speedScale 1 and the default interval of 30, this is 1000/30, truncated to 33.
        val timer = DelayTimer((1000f / (speedScale * stepScript.interval)).toLong())
        timer.tickEvent.addListenerNow(moveTimerListener)
        this.timer = timer

        val subScript = SequenceScript()
        val needTurn = prevDirection != 0 && horse.direction != prevDirection
        // && binds before ||, so a changed direction alone forces a turn. Otherwise the horse
        // turns when the target lies behind it: direction 2 moves toward larger x and direction 1
        // toward smaller x.
        if (!targetX.isNaN() && (horse.direction == 2 && targetX < horse.worldX
                        || horse.direction == 1 && targetX > horse.worldX) || needTurn) {
            val turnScript = TurnScript(horse)
            subScript.addScript(turnScript)
            val walkScript = WalkScript(horse)
            subScript.addScript(walkScript)
        } else if (horse.walkPhase == 0) {
            val walkScript = WalkScript(horse)
            subScript.addScript(walkScript)
        }

        if (subScript.scriptCount != 0) {
            runSubScript(subScript, walkDoneListener)
            return
        }
        startStep()
    }

    private val walkDoneListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            startStep()
        }
    }
    private val moveTimerListener = RunScript.MoveTimerListener(horse, this)
    private val stepDoneListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            if (!isRunning) return
            finish()
        }
    }

    class MoveTimerListener(private val horse: HorseActor, private val script: RunScript) : ObjectEventListener<DelayTimer> {

        override fun onEvent(timer: DelayTimer) {
            if (horse.isDisposed) {
                severe("disposed, horse.script=${horse.script}, myTimer=${script.timer}")
                return
            }

            val stepScript = script.stepScript
            val track = checkNotNull(stepScript.track)
            // The frame rate is set again on every tick: 30 at speedScale 1.
            val fps = (30 * script.speedScale).toInt()
            track.setFrameRate(fps)

            val frame = track.getMovieClip().currentFrame
            if (horse.role == 1 && horse.isHeadDown && (frame < 15 || 40 <= frame && frame < 63 || 90 <= frame)) {
                // no movement on these frames of the head-down walk
                return
            }

            val x = horse.worldX + script.stepDistance
            horse.worldX = x
        }

    }

    /**
     * Called after each step.
     */
    private val arrivalListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            checkArrival()
        }
    }

    private fun startStep() {
        val horse = horse

        prevDirection = horse.direction
        var distance = if (horse.role == 1) 15f else 22f
        if (horse.isHeadDown) {
            distance = 4f
        }
        if (horse.direction == 1) {
            distance = -distance
        }
        distance *= horse.scale

        stepScript.finishCallback = stepDoneListener
        stepScript.onFinished = arrivalListener
        stepScript.isEnabled = isEnabled
        stepScript.start()

        // For example, role 0, direction 2 and scale 1 give 22 over a delay of 33 at timeScale 1,
        // about 0.67 per tick. Role 1 uses 15, a lowered head uses 4, and direction 1 makes the
        // value negative.
        stepDistance = distance / checkNotNull(timer).delay / DebugFlags.timeScale
        applyTimer()
    }

    private fun checkArrival() {
        if (targetX.isNaN()) return

        val horse = horse
        // Direction 1 moves toward smaller x, so the horse has arrived once worldX drops below the
        // target; with any other direction, once worldX rises above it.
        if (horse.direction == 1) {
            if (horse.worldX < targetX) {
                finish()
            }
        } else if (horse.worldX > targetX) {
            finish()
        }
    }

    override fun onStop() {
        timer?.let {
            it.tickEvent?.unsubscribe(moveTimerListener)
            it.stop()
        }
        timer = null
        if (stepScript.isRunning) {
            stepScript.cancel()
        }
    }

    private fun applyTimer() {
        val timer = timer!!
        timer.running = isEnabled
    }
}
