/*
 * Starts a standing horse walking. It plays a start_walk track in a TrackScript while a 33 ms
 * DelayTimer shifts worldX by stepDistance on each tick, and finishes when the track finishes. A
 * completed run sets walkPhase to style, which TrackStepScript then reads to pick the first half
 * of the walk clip.
 */
package app.horse2

import debug.DebugFlags
import app.horse.HorseActor
import rs.core.event.ObjectEventListener
import script.Script
import app.time.DelayTimer
import app.track.TrackScript

class WalkScript(horse: HorseActor) : HorseScript(horse) {
    private var tween: TrackScript? = null
    private var timer: DelayTimer? = null
    private var stepDistance = 1f
    /**
     * Fixed at 1, so only the _left start tracks are chosen, and a completed run sets walkPhase to
     * 1.
     */
    private val style = 1

    private val timerListener = WalkTimerListener(horse, this)
    private val tweenDoneListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            if (!isRunning) return
            finish()
        }
    }

    private fun startTimer() {
        checkNotNull(timer).running = isEnabled
    }

    override fun onEnabledChanged(enabled: Boolean) {
        val tween = tween ?: return
        tween.isEnabled = enabled
        startTimer()
    }

    override fun onStart() {
        val horse = horse
        // A horse with any nonzero walkPhase is already walking, so nothing is played.
        if (horse.walkPhase != 0) {
            finish()
            return
        }

        val distance = (if (horse.direction == 1) -10f else 10f) * horse.scale
        val animationName = if (horse.isHeadDown) {
            if (style == 1) "start_walk_head_down_left" else "start_walk_head_down_right"
        } else {
            if (style == 1) "start_walk_left" else "start_walk_right"
        }
        val startWalkTrack = horse.trackStack.selectTrackByName(animationName)

        val walkScript = TrackScript(startWalkTrack)
        walkScript.finishCallback = tweenDoneListener
        walkScript.isEnabled = isEnabled
        walkScript.start()
        tween = walkScript

        val timer = DelayTimer(33)
        // For example, direction 2 with scale 1 gives 10 over a delay of 33 at timeScale 1, about
        // 0.30 per tick; direction 1 gives the negative value.
        stepDistance = distance / timer.delay / DebugFlags.timeScale
        timer.tickEvent.addListenerNow(timerListener)
        this.timer = timer
        startTimer()
    }

    override fun onStop() {
        timer?.stop()
        timer?.tickEvent?.unsubscribe(timerListener)
        timer = null
        tween?.cancel()
        // A cancelled run leaves walkPhase unchanged.
        if (isCancelled) return
        horse.walkPhase = style
        horse.controlPoint()
    }

    class WalkTimerListener(private val horse: HorseActor, private val script: WalkScript) : ObjectEventListener<DelayTimer> {
        override fun onEvent(`object`: DelayTimer) {
            horse.worldX += script.stepDistance
        }
    }

}
