/*
 * Turns the horse around. A horse with its head down first raises it through HeadDownScript, and a
 * walking horse stops through MoveScript; then the turn track plays in a TrackScript. When that
 * track finishes, flipListener rewinds the head_down track, swaps direction and finishes.
 */
package app.horse2

import app.horse.HorseActor
import script.Script
import script.SequenceScript
import app.track.TrackScript

class TurnScript(horse: HorseActor) : HorseScript(horse) {
    private var tween: TrackScript? = null

    override fun onStart() {
        val subScript = SequenceScript()
        val horse = horse
        if (horse.isHeadDown) {
            val headDownScript = HeadDownScript(horse)
            // Style 3 is not 4, so this raises the head; HeadDownScript also stops a walking horse
            // before it does so.
            headDownScript.style = 3
            subScript.addScript(headDownScript)
        } else if (horse.walkPhase != 0) {
            val moveScript = MoveScript(horse)
            subScript.addScript(moveScript)
        }

        if (subScript.scriptCount != 0) {
            runSubScript(subScript, turnDoneListener)
            return
        }
        startTurn()
    }

    private fun startTurn() {
        val horse = horse
        if (horse.isDisposed) {
            throw IllegalStateException("disposed, horse.script=${horse.script}")
        }

        val track = horse.trackStack.requireTrack("turn")
        horse.trackStack.selectTrack(track)
        val tween = TrackScript(track)
        tween.isEnabled = isEnabled
        tween.finishCallback = flipListener
        tween.start()
        this.tween = tween
    }

    override fun onEnabledChanged(enabled: Boolean) {
        val tween = tween ?: return
        tween.isEnabled = enabled
    }

    override fun onStop() {
        tween?.cancel()
        tween = null
        // controlPoint runs whether or not the turn was cancelled, but not for a disposed horse.
        if (horse.isDisposed) return
        horse.controlPoint()
    }

    private val flipListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            if (!isRunning) return

            horse.trackStack.selectTrackByName("head_down").gotoStart()
            // Direction 1 becomes 2, and any other value becomes 1.
            horse.direction = if (horse.direction == 1) 2 else 1

            finish()
        }
    }


    private val turnDoneListener = object : Script.Callback2 {
        override fun invoke(script: Script) {
            startTurn()
        }
    }
}
