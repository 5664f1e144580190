/*
 * Stops a walking horse. It plays the horse's stop animation, and while that plays a 33 ms
 * DelayTimer shifts worldX by stepDistance on each tick, so the horse slides to a halt. The script
 * finishes when the animation finishes, and a completed run sets walkPhase to 0 and calls
 * controlPoint.
 */
package app.horse2

import debug.DebugFlags
import app.horse.HorseActor
import rs.core.event.ObjectEventListener
import script.Script
import app.time.DelayTimer
import app.track.TrackScript

class MoveScript(horse: HorseActor) : HorseScript(horse) {
    private var tween: TrackScript? = null
    private var timer: DelayTimer? = null
    /**
     * Per-tick x offset, set in onStart from the slide distance, the timer delay and
     * DebugFlags.timeScale.
     */
    private var stepDistance = 1f

    override fun onEnabledChanged(enabled: Boolean) {
        val tween = tween ?: return
        tween.isEnabled = enabled
        startTimer()
    }

    private fun startTimer() {
        timer!!.running = isEnabled
    }

    override fun onStart() {
        val horse = horse
        if (horse.walkPhase == 0) {
            finish()
            return
        }

        val speed = if (horse.role == 1) {
            10f
        } else {
            25f
        }
        // With the head down the distance is 8; otherwise role 1 gives 10 and any other role gives
        // 25. Direction 1 then makes it negative.
        var distance = if (horse.isHeadDown) {
            horse.role
            8f
        } else {
            speed
        }
        if (horse.direction == 1) distance = -distance

        val tween = horse.createStopAnimation()
        tween.finishCallback = tweenDoneListener
        tween.isEnabled = isEnabled
        tween.start()
        this.tween = tween

        val timer = DelayTimer(33)
        // For example, a distance of 25 with a delay of 33 and timeScale 1 gives about 0.76 per
        // tick.
        stepDistance = distance / timer.delay / DebugFlags.timeScale
        timer.tickEvent.addListenerNow(timerListener)
        this.timer = timer
        startTimer()
    }

    override fun onStop() {
        timer?.let {
            it.stop()
            it.tickEvent.unsubscribe(timerListener)
            timer = null
        }

        tween?.cancel()
        tween = null
        // A cancelled run leaves walkPhase as it was.
        if (isCancelled) return

        horse.walkPhase = 0
        horse.controlPoint()
    }

    private val timerListener = MoveTimerListener(horse, this)
    private val tweenDoneListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            // A finish from the animation that arrives after this script has stopped is ignored.
            if (!isRunning) return
            finish()
        }
    }

    class MoveTimerListener(private val horse: HorseActor, private val script: MoveScript) : ObjectEventListener<DelayTimer> {

        override fun onEvent(`object`: DelayTimer) {
            horse.worldX += script.stepDistance
        }

    }
}
