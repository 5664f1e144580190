/*
 * Loops a horse's grazing track until an optional delay has passed. doStart first lowers the head
 * and moves the horse where needed, and then startGraze picks the left or right track and, if a
 * delay is set, creates a DelayTimer. The timer only raises finishRequested, and the track's
 * onFinished callback checks that flag, so grazing ends at a loop boundary. Play state is passed
 * on to both the track and the timer.
 */
package app.horse2

import app.horse.HorseActor
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.MovieClipPlayer
import script.Script
import script.SequenceScript
import app.time.DelayTimer
import app.track.TrackScript

class HorseGrazeBehavior(horse: HorseActor) : HorseScript(horse) {
    private var grazeTrack: TrackScript? = null
    private var finishRequested = false
    private var timer: DelayTimer? = null
    /**
     * -1 means no delay: no timer is created, and grazing goes on until the behavior is finished
     * from outside.
     */
    private var delayMs = -1L
    private val tweenFinishListener: Script.Listener = Script.Listener { s ->
        startGraze()
    }
    /**
     * Runs each time the repeating track reports onFinished. Example: with a 3000 ms delay, the
     * first callback after 3 s finishes the behavior, and earlier ones call horse.controlPoint()
     * instead.
     */
    private val playerListener: MovieClipPlayer.FrameListener =
        MovieClipPlayer.FrameListener { player ->
            if (finishRequested) {
                finish()
            } else {
                horse.controlPoint()
            }
        }
    private val timerListener = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            finishRequested = true
        }
    }

    fun setDelayMs(value: Long) {
        delayMs = value
    }

    private fun startGraze() {
        val stackName: String
        val horse = horse
        // A turnDirection of 1 selects the left track; any other value, 0 included, selects the
        // right one.
        stackName = if (horse.turnDirection == 1) "graze_left" else "graze_right"
        val trackStack = horse.trackStack
        if (trackStack.isDisposed()) {
            throw IllegalStateException("trackStack is already disposed")
        }
        val trackItem = trackStack.selectTrackByName(stackName)
        val track = TrackScript(trackItem)
        track.setRepeatCount(-1)
        track.onFinished = playerListener
        track.setPlaying(isPlay())
        track.start()
        grazeTrack = track
        if (delayMs != -1L) {
            val timer = DelayTimer(delayMs, 1)
            timer.tickEvent.addListenerNow(timerListener)
            this.timer = timer
            startTimer()
        }
    }

    private fun startTimer() {
        // Does nothing while the timer is absent. doPlay can reach this when no delay was set.
        timer?.running = isPlay()
    }

    override fun doFinish() {
        timer?.stop()
        timer?.tickEvent?.unsubscribe(timerListener)
        timer = null
        grazeTrack?.onFinished = null
        grazeTrack?.dispose()
        grazeTrack = null
    }

    override fun doPlay(playing: Boolean) {
        // Play changes that arrive before startGraze has created a track are ignored.
        val t = grazeTrack ?: return
        t.setPlaying(playing)
        startTimer()
    }

    override fun doStart() {
        val q = SequenceScript()
        if (!horse.isHeadDown) {
            val fl = HeadDownScript(horse)
            fl.style = 4
            q.addScript(fl)
            q.addScript(MoveScript(horse))
        } else if (horse.turnDirection == 0) {
            q.addScript(MoveScript(horse))
        }
        if (0 != q.scriptCount) {
            runScript(q, tweenFinishListener)
        } else startGraze()
    }


}
