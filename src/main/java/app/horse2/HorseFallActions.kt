package app.horse2

import app.horse.HorseActor
import app.track.TrackScript
import script.Script

/**
 * The horse's stop clip (the one [HorseActor.createStopAnimation] picks for its direction and
 * head pose), one frame per [setDuration] milliseconds, played [setRepeatCount] times; a count of
 * -1 loops it until the script is cancelled or replaced.
 */
class HorseStopAnimation(horse: HorseActor) : HorseScript(horse) {
    private var frameDurationMs = 33
    private var repeatCount = 1
    private var clip: TrackScript? = null

    fun setDuration(ms: Int) {
        frameDurationMs = ms
    }

    fun setRepeatCount(n: Int) {
        repeatCount = n
    }

    override fun onEnabledChanged(enabled: Boolean) {
        clip?.isEnabled = enabled
    }

    override fun onStart() {
        val horse = horse
        if (horse.isDisposed) throw IllegalStateException("disposed, horse.script=${horse.script}")
        val clip = horse.createStopAnimation()
        checkNotNull(horse.trackStack.getSelectedTrack()).setFrameRate(1000 / frameDurationMs.coerceAtLeast(1))
        clip.setRepeatCount(repeatCount)
        clip.isEnabled = isEnabled
        clip.finishCallback = clipDoneListener
        clip.start()
        this.clip = clip
    }

    private val clipDoneListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            if (!isRunning) return
            finish()
        }
    }

    override fun onStop() {
        clip?.cancel()
        clip = null
    }
}

/**
 * The end of a fall: the horse stands on the ground again (walk phase 0, head up) and its
 * control point tells the listeners, then the action ends.
 */
class HorseLandAction(horse: HorseActor) : HorseScript(horse) {
    override fun onStart() {
        val horse = horse
        horse.walkPhase = 0
        horse.isHeadDown = false
        horse.controlPoint()
        finish()
    }
}
