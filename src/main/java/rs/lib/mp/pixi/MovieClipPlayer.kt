/*
 * Drives a MovieClip's frame from a DelayTimer using 1-based start and end frames, while the
 * clip's indices are 0-based. On each tick, advanceFrame moves forward when playing is true and
 * backward when false. At a limit it either wraps (reverse) or stops the timer, optionally
 * rewinding, and it notifies the listener. setPaused decides whether the timer ticks at all, and
 * dispose unhooks the timer and disposes the clip the player owns.
 */
package rs.lib.mp.pixi

import app.time.DelayTimer
import rs.core.severe

class MovieClipPlayer(private val movieClip: MovieClip) {

    private var endFrame = -1
    private var playing = true
    private var rewindOnEnd = false
    var listener: FrameListener? = null
    private var name: String? = null
    private var reverse = false
    private var startFrame = 1
    private val timer: DelayTimer

    private fun notifyListener() {
        if (this.listener != null) listener!!.onFrame(this)
    }

    /**
     * Forward example with end 10: index 8 gives frame 9, plus one is 10, so the limit is reached,
     * index 9 is shown and the listener fires. The next tick starts at 10 and wraps, stops or
     * rewinds, and notifies again.
     */
    private fun advanceFrame(tickTimer: DelayTimer) {
        if (movieClip.parent == null) {
            severe("MovieClipPlayer.tick(), mc is not added to parent, name=" + movieClip.name + ", uin=" + timer.getPriority())
        }
        // frame numbers here are 1-based, the clip's are 0-based
        val currentFrame = movieClip.currentFrame
        var frame = currentFrame + 1

        var limitReached = false
        if (this.playing) {
            if (frame == endFrame) {
                limitReached = true
            }
            if (!limitReached) {
                frame += 1
                limitReached = frame == endFrame
            } else if (reverse) {
                // Wraps to the frame after the start, not the start itself.
                frame = startFrame + 1
            } else {
                timer.stop()
                if (rewindOnEnd) frame = startFrame
            }

        } else {
            if (frame == startFrame) {
                limitReached = true
            }
            if (!limitReached) {
                frame -= 1
                limitReached = frame == startFrame

            } else if (reverse) {
                frame = endFrame - 1
            } else {
                timer.stop()
                if (rewindOnEnd) frame = endFrame
            }
        }
        // Clamps a frame past the end, which can happen if the clip was moved beyond endFrame from
        // outside.
        if (frame > endFrame) {
            severe("frame > myEndFrame, fixed")
            frame = endFrame
        }
        movieClip.gotoFrame(frame - 1)
        if (limitReached) {
            notifyListener()
        }
    }

    fun dispose() {
        timer.tickEvent.disconnectFunction(::advanceFrame)
        timer.stop()
        if (!movieClip.isDisposed) movieClip.dispose()
    }

    fun getMovieClip(): MovieClip {
        return this.movieClip
    }

    fun getName(): String {
        return if (name != null) name!! else movieClip.name ?: ""
    }

    fun gotoEnd() {
        movieClip.gotoFrame(endFrame - 1)
    }

    fun gotoStart() {
        movieClip.gotoFrame(startFrame - 1)
    }

    val isPlaying: Boolean
        get() {
            return this.playing
        }

    fun setEndFrame(frame: Int) {
        // -1 means the clip's last frame.
        this.endFrame = if (frame == -1) movieClip.frameCount else frame
    }

    fun setPlaying(value: Boolean) {
        this.playing = value
    }

    fun setFrameRate(frameRate: Int) {
        // Converts frames per second to a whole-millisecond delay, e.g. 30 gives 33 ms.
        this.timer.setDelay((1000.0f / frameRate.toFloat()).toLong())
    }

    fun setReverse(reverse: Boolean) {
        this.reverse = reverse
    }

    var isPaused: Boolean
        get() = timer.isRunning()
        @JvmName("setPausedValue") set(value) = setPaused(value)

    /**
     * Runs the frame timer while the value is true: every caller passes whether the track plays
     * (TrackScript's isPlay(), TrackStepScript's isEnabled, false for a track TrackStack takes off).
     */
    fun setPaused(paused: Boolean) {
        timer.setRunning(paused)
    }

    fun setStartFrame(frame: Int) {
        var i = frame
        // -1 means the first frame. The clip jumps there at once.
        if (i == -1) i = 1

        this.startFrame = i
        movieClip.gotoFrame(this.startFrame - 1)
    }

    init {
        endFrame = movieClip.frameCount
        // Stops the clip's own stepping so only this timer moves frames.
        movieClip.stop()
        timer = DelayTimer(33L)
        timer.tickEvent.connectFunction(::advanceFrame)
    }

    fun interface FrameListener {
        fun onFrame(player: MovieClipPlayer)
    }
}
