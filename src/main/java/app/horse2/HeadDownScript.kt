/*
 * Raises or lowers the horse's head. onStart ends at once when the head is already where style
 * wants it; otherwise it first stops a walking horse with a MoveScript run as a sub-script, then
 * plays the head_down track wrapped in a TrackScript. The script finishes when that track
 * finishes, and onStop stores the new head state on the horse.
 */
package app.horse2

import app.horse.HorseActor
import script.Script
import script.SequenceScript
import app.track.TrackScript

class HeadDownScript(horse: HorseActor) : HorseScript(horse) {
    // 4 puts the head down, other values raise it
    @JvmField
    var style: Int = 3
    private var headDownTween: TrackScript? = null

    override fun onEnabledChanged(enabled: Boolean) {
        val tween = headDownTween ?: return
        tween.isEnabled = enabled
    }

    override fun onStart() {
        val horse = horse
        // Both sides are booleans: style 4 with the head already down, or style 3 with it already
        // up, finishes without playing anything.
        val skip = horse.isHeadDown == (style == 4)
        if (skip) {
            finish()
            return
        }

        val subScript = SequenceScript()
        if (horse.walkPhase != 0) {
            subScript.addScript(MoveScript(horse))
        }
        if (subScript.scriptCount != 0) {
            // restartHeadDown calls playHeadDown once the sequence is done, so the head only moves
            // after the horse has stopped.
            runSubScript(subScript, restartHeadDown)
            return
        }
        playHeadDown()
    }

    private val restartHeadDown = object : Script.Callback2 {
        override fun invoke(script: Script) {
            playHeadDown()
        }
    }

    private fun playHeadDown() {
        val horse = horse
        if (horse.isDisposed) throw IllegalStateException("disposed, horse.script=${horse.script}")
        val headDownTrack = horse.trackStack.selectTrackByName("head_down")
        // setPlaying gets true only for style 4, and false for every other style.
        headDownTrack.setPlaying(style == 4)
        val tween = TrackScript(headDownTrack)
        tween.isEnabled = isEnabled
        tween.finishCallback = idleDoneListener
        tween.start()
        headDownTween = tween
    }

    private val idleDoneListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            if (!isRunning) return
            finish()
        }
    }

    override fun onStop() {
        headDownTween?.cancel()
        // A cancelled run leaves isHeadDown and the control point untouched; only a completed run
        // records the state.
        if (isCancelled) return
        val horse = horse
        horse.isHeadDown = style == 4
        horse.controlPoint()
    }

}
