/*
 * Drives a MovieClipPlayer as a Script. doStart positions the player, installs playerListener and
 * sets its pause state. Each frame callback then counts repeatCount down until it reaches zero and
 * calls finish. A repeatCount of -1 turns on reverse playback and never counts down. doFinish and
 * doCancel both unpause the player and remove the listener.
 */
package app.track

import rs.core.severe
import rs.lib.mp.pixi.MovieClipPlayer
import script.Script

class TrackScript(private val track: MovieClipPlayer) : Script() {
    private var repeatCount = 1
    @JvmField
    var onFinished: MovieClipPlayer.FrameListener? = null

    fun setRepeatCount(n: Int) {
        if (n == 0) {
            severe("TrackScript.repeatCount(), unexpected repeatCount, n=" + n)
            return
        }
        this.repeatCount = n
    }

    override fun doCancel() {
        track.setPaused(false)
        track.listener = null
    }

    override fun doFinish() {
        track.setPaused(false)
        track.listener = null
    }

    override fun doPlay(updateMode: Boolean) {
        if (!isRunning) return
        track.setPaused(updateMode)
    }

    override fun doStart() {
        if (track.isPlaying) {
            track.gotoStart()
        } else {
            track.gotoEnd()
        }
        track.listener = playerListener
        if (repeatCount == -1) {
            track.setReverse(true)
        }
        track.setPaused(isPlay())
    }

    private val playerListener : MovieClipPlayer.FrameListener = object : MovieClipPlayer.FrameListener {
        override fun onFrame(player: MovieClipPlayer) {
            onFinished?.onFrame(player)

            if (!isRunning) return
            if (repeatCount == -1) {
                player.setPaused(isPlay())
                return
            }
            // With setRepeatCount(3), the third callback brings the count to 0 and finishes.
            // onFinished is still called first on every callback, even when the script is not
            // running.
            repeatCount--
            if (repeatCount == 0) {
                finish()
            }
        }

    }
}
