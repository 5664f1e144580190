/*
 * Keeps one SoundInstance per path, created on first request through the subclass's createSound,
 * and passes mute changes and play requests to subclass hooks. getOrCreateSound starts the Clock
 * dispatcher captured at construction, so a pool must be built on a thread with a Clock host.
 * dispose marks the pool disposed, calls play2 on every cached sound, empties the cache and then
 * releases native resources.
 */
package app.task

import runtime.Clock

/**
 * Manager for playing several sounds.
 */
abstract class SoundPool2(val manager: SoundManager) {
    companion object {
        /**
         * Builds a separate disabled pool on each call and returns its sound already marked
         * loaded, with playbackId -1, so isPlaybackIdUnset is true and loopCount is -1.
         */
        fun createSound(manager: SoundManager, path: String): SoundInstance {
            val soundPool = SoundFactory.createSoundPool(manager)
            soundPool.isEnabled = false
            val sound = soundPool.getOrCreateSound(path)
            sound.playbackId = -1
            sound.isLoaded = true
            return sound
        }

        fun create(manager: SoundManager, path: String): SoundInstance {
            return createSound(manager, path)
        }
    }

    protected val sounds: MutableMap<String, SoundInstance> = HashMap()
    protected val dispatcher = Clock.currentThreadHostOrNull() ?:throw IllegalStateException("Required value was null.")

    /**
     * Starts playing the sound at [path].
     */
    abstract fun startSound(path: String, volume: Float, pan: Float, loops: Int = 0)

    abstract fun onMutedChanged(value: Boolean)

    abstract fun createSound(path: String): SoundInstance

    fun getOrCreateSound(path: String): SoundInstance {
        dispatcher.start()
        var sound = sounds[path]
        // A repeated path returns the cached instance, so its volume, pan and paused state carry
        // over to the caller.
        if (sound == null) {
            sound = createSound(path)
            sounds[path] = sound
        }
        return sound
    }

    /**
     * Disables the pool and returns the sound at [path] with its playback id unset.
     */
    fun loadSound(path: String): SoundInstance {
        isEnabled = false
        val sound = getOrCreateSound(path)
        sound.playbackId = -1
        return sound
    }

    /**
     * Whether the sound pool is enabled.
     */
    var isEnabled = true

    /**
     * Mutes/unmutes the sound pool.
     */
    fun setMuted(value: Boolean) {
        muted = value
    }

    /**
     * Playing is the opposite of muted.
     */
    fun setPlay(value: Boolean) {
        muted = !value
    }

    fun play(path: String, volume: Float, pan: Float, loops: Int) {
        startSound(path, volume, pan, loops)
    }

    @set:JvmName("setMutedValue")
    var muted = false
        set(value) {
            // Assigning the current value again is skipped, so onMutedChanged fires only on a real
            // change.
            if (field == value) return
            field = value
            onMutedChanged(value)
        }

    abstract fun releaseNative()

    private var disposed = false
    val isDisposed: Boolean
        get() = disposed

    /**
     * Release the sound pool.
     */
    fun dispose() {
        disposed = true
        sounds.values.forEach {
            it.play2()
        }
        sounds.clear()
        releaseNative()
    }
}
