/*
 * Plays the horse's walk track half a stride at a time. onStart picks walk or walk_head_down, sets
 * the frame range for the current walkPhase and the frame rate, and attaches PlayerListener. Each
 * frame event flips walkPhase, applies the range for the new half, calls controlPoint and
 * onFinished, then continues or finishes according to stepCount.
 */
package app.horse2

import debug.DebugFlags
import app.horse.HorseActor
import rs.core.severe
import rs.lib.mp.pixi.MovieClipPlayer
import script.Script

class TrackStepScript(horse: HorseActor) : HorseScript(horse) {
    /**
     * -1 for continuous.
     */
    private var stepCount: Int = -1

    /**
     * Base frame rate. onStart divides it by DebugFlags.timeScale, giving 30 at timeScale 1.
     */
    var interval: Int = 30
    lateinit var track: MovieClipPlayer
        private set
    @JvmField
    var onFinished: Script.Callback2? = null

    private val playerListener = PlayerListener(horse, this)

    override fun onPause() {
        track.setPaused(false)
    }

    override fun onEnabledChanged(enabled: Boolean) {
        if (!isRunning) return
        track.setPaused(enabled)
    }

    override fun onStart() {
        val horse = horse
        if (horse.isDisposed) throw IllegalStateException("disposed, horse.script=${horse.script}")

        val trackStack = horse.trackStack
        // PlayerListener would decrement a count of 0 to -1 and then treat it as continuous, so 0
        // is rejected here.
        if (stepCount == 0) {
            severe("HorseStepScript.doStart(), unexpected step count=$stepCount")
            finish()
            return
        }

        val trackName = if (horse.isHeadDown) "walk_head_down" else "walk"
        val track = trackStack.selectTrackByName(trackName)
        applyFrames(track)
        val fps = (interval / DebugFlags.timeScale).toInt()
        track.setFrameRate(fps)
        track.listener = playerListener
        track.setPaused(isEnabled)
        this.track = track
    }

    fun setStepCount(stepCount: Int) {
        this.stepCount = stepCount
    }

    /**
     * Phase 1 plays the first half of the clip, and any other phase plays from the split to the
     * end (-1). For role 0 the split is endFrame/2 floored: walk runs 2..16 and then 17 onward,
     * head down runs 2..40 and then 41 onward. Role 1 uses fixed ranges. Other roles leave the
     * range as it was.
     */
    private fun applyFrames(track: MovieClipPlayer) {
        val horse = horse
        val endFrame = if (horse.isHeadDown) 81 else 33
        if (horse.walkPhase == 1) {
            if (horse.role == 0) {
                track.setStartFrame(2)
                val frame = Math.floor((endFrame / 2f).toDouble()).toInt()
                track.setEndFrame(frame)
            } else if (horse.role == 1) {
                if (horse.isHeadDown) {
                    track.setStartFrame(1)
                    track.setEndFrame(52)
                } else {
                    track.setStartFrame(2)
                    track.setEndFrame(23)
                }
            }
        } else {
            if (horse.role == 0) {
                val frame = Math.floor((endFrame / 2f).toDouble()) + 1
                track.setStartFrame(frame.toInt())
                track.setEndFrame(-1)
            } else if (horse.role == 1) {
                if (horse.isHeadDown) {
                    track.setStartFrame(52)
                    track.setEndFrame(-1)
                } else {
                    track.setStartFrame(24)
                    track.setEndFrame(-1)
                }
            }
        }
    }

    class PlayerListener(private val horse: HorseActor, private val script: TrackStepScript) : MovieClipPlayer.FrameListener {
        override fun onFrame(player: MovieClipPlayer) {
            // Any phase other than 1, including 0, becomes 1.
            horse.walkPhase = if (horse.walkPhase == 1) 2 else 1
            script.applyFrames(player)
            horse.controlPoint()

            if (!script.isRunning) return

            // onFinished can finish the script, as RunScript's arrival check does, so isRunning is
            // checked again afterwards.
            script.onFinished?.invoke(script)
            if (!script.isRunning) return

            if (script.stepCount == -1) {
                player.setPaused(true)
            } else {
                // For example, a count of 2 continues after the first event and finishes on the
                // second.
                script.stepCount = script.stepCount - 1

                if (script.stepCount != 0) {
                    player.setPaused(true)
                } else {
                    script.finish()
                }
            }
        }

    }
}
