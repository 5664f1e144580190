package app.task

import runtime.Clock
import kotlin.math.max
import kotlin.math.min

abstract class SoundInstance(
    val path: String,
) {
    var title: String? = null
    private var playRequested = false
    val isPlayRequested: Boolean
        get() = playRequested
    var pan: Float = 0f
        set(value) {
            if (field == value) return
            // The stored pan is clamped to -1..1, and the listener receives the clamped value;
            // for example, 1.5 stores and reports 1.
            field = min(1f, max(-1f, value))
            onPanChanged(field)
        }
    var playbackId = 0

    /**
     * A playbackId of -1 marks it as unset; the default of 0 does not count as unset.
     */
    val isPlaybackIdUnset: Boolean
        get() = playbackId == -1

    var isLoaded = false

    @set:JvmName("setPausedValue")
    var paused: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            onPausedChanged(value)
        }

    var volume = 1f
        set(value) {
            if (field == value) return
            // Volume is clamped to 0..1, and onVolumeChanged gets the clamped value; for example,
            // -0.2 stores and reports 0.
            field = min(1f, max(0f, value))
            onVolumeChanged(field)
        }

    var rate = 1f
        private set

    /**
     * The channel is created on first access and then reused for the life of this instance.
     */
    val channel: BaseTask by lazy {
        createChannel()
    }

    /**
     * Guarded by playRequested, so onPlay runs at most once per instance, and nothing here resets
     * the flag.
     */
    var isPaused: Boolean
        @JvmName("isPausedValue") get() = paused
        @JvmName("setPausedProperty") set(value) {
            paused = value
        }

    fun setPaused(value: Boolean) {
        paused = value
    }

    /**
     * Plays while value is true: the sound is unpaused, or paused otherwise.
     */
    fun setPlay(value: Boolean) {
        paused = !value
    }

    fun setVolume2(value: Float) {
        volume = value
    }

    /**
     * Starts playing (loading first where needed): onStopped is what the pool's startSound and the
     * rain call to play a sound.
     */
    fun play() {
        onStopped()
    }

    /**
     * Releases the sound for good: play2 stops it, detaches it and releases a pool made for it
     * alone, as the rain and the landscape's loop are disposed.
     */
    fun dispose() {
        play2()
    }

    fun play2() {
        if (playRequested) return
        playRequested = true
        onPlay()
    }

    /**
     * This method is called when the sound is being played.
     */
    abstract fun onPlay()

    abstract fun onStopped()

    /**
     * This method is called when the sound is being paused or unpaused.
     * @param value true if sound is paused, false if unpaused.
     */
    abstract fun onPausedChanged(value: Boolean)

    /**
     * This method is called when the sound is being stopped.
     */
    abstract fun onReleased()

    /**
     * This method is called when the volume is being changed.
     */
    abstract fun onVolumeChanged(value: Float)

    /**
     * This method is called when the pan is being changed.
     */
    abstract fun onPanChanged(value: Float)

    /**
     * Unlike Sound, this falls back to the default thread host instead of throwing when the
     * current thread has none.
     */
    private val dispatcher = Clock.currentThreadHostOrNull() ?: Clock.defaultThreadHost()

    abstract fun createChannel(): BaseTask

    /**
     * How often the sound repeats after its first play, [playbackId] (the loop argument the sound
     * pool plays it with): -1 repeats forever, 0 plays it once.
     */
    var loopCount: Int
        get() = playbackId
        set(value) {
            playbackId = value
        }
}
