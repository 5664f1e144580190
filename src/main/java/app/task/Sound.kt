/*
 * Base for a single streamed sound. The companion builds an asset path under the manager's
 * assetsPath and hands it to SoundFactory, while subclasses implement playback through the
 * abstract setters. play and setPlay both reduce to setLooping. Construction throws unless the
 * current thread has a Clock host.
 */
package app.task

import runtime.Clock
import rs.core.file.FileLocator

abstract class Sound(val manager: SoundManager) {

    companion object {
        fun createSound(manager: SoundManager, relativePath: String): Sound {
            var fullPath = "assets://${manager.assetsPath}/${relativePath}"
            val file = FileLocator.find(fullPath)
            if (file == null) {
                // try appending ".mp3"
                fullPath += ".mp3"
            }
            return SoundFactory.createMusic(manager, fullPath)
        }

        fun create(manager: SoundManager, relativePath: String): Sound {
            return createSound(manager, relativePath)
        }
    }

    abstract fun isPlaying(): Boolean
    abstract val duration: Float
    private var looping: Boolean = true
    private var muted: Boolean = true
    open val volume: Float = 1.0f
    private var pan = 0.5f
    private val dispatcher = Clock.currentThreadHostOrNull() ?:throw IllegalStateException("Required value was null.")

    abstract fun setLooping(looping: Boolean)

    abstract fun setMuted(muted: Boolean)

    abstract fun setPaused(paused: Boolean)

    abstract fun setPan(pan: Float)

    abstract fun setVolume(volume: Float)

    /**
     * Asks for playback (setLooping(true) raises the play request).
     */
    open fun play() {
        setLooping(true)
    }

    /**
     * Raises or clears the play request.
     */
    fun setPlay(value: Boolean) {
        setLooping(value)
    }

    abstract fun destroy()

    abstract fun pause()
}
