/*
 * Owns one SoundPool and the AndroidSound instances created from it. The native pool is built
 * later on the Clock thread, so native is lateinit and readers check isInitialized first. Load
 * completions are re-emitted as AndroidSoundLoadEvent on loadEvents, where each SoundLoadTask
 * filters by sample id. Manager change events and muted changes both lead to updateAutoPause,
 * which auto-pauses or resumes every stream. Sounds are registered by path and sample id on the
 * dispatcher thread, and releaseNative clears them before the native pool is released on the Clock
 * thread.
 */
package sound.android

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.SparseArray
import app.task.SoundInstance
import app.task.SoundManager
import app.task.SoundPool2
import runtime.Clock
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener

class AndroidSoundPool(manager: SoundManager, val streamType:Int = AudioManager.STREAM_MUSIC) : SoundPool2(manager) {
    /**
     * Events arriving after disposal are ignored; all others re-evaluate auto-pause.
     */
    private val focusListener = object:ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            Clock.thread().assertThread()

            if (this@AndroidSoundPool.isDisposed) {
                return
            }

            onFocusEvent(this@AndroidSoundPool)
        }
    }
    lateinit var native: SoundPool
    private var paused = false
    /**
     * Shared by every load task of this pool; events are emitted on the Clock thread.
     */
    val loadEvents = FunctionSignal()
    /**
     * Keyed by SoundPool sample id and filled together with sounds in registerSound.
     */
    private val soundsById = SparseArray<AndroidSound>()
    private val loadCompleteListener = SoundPool.OnLoadCompleteListener { pool, id, status ->
        onLoadComplete(this, pool, id, status)
    }

    companion object {
        /**
         * Incremented per construction and decremented in releaseNative.
         */
        private var instanceCount = 0L

        private fun registerSound(x: AndroidSoundPool, path: String, sound: AndroidSound, soundId: Int) {
            x.sounds.put(path, sound)
            x.soundsById.put(soundId, sound)
        }

        private fun onLoadComplete(x: AndroidSoundPool, soundPool: SoundPool, sampleId: Int, status: Int) {
            Clock.thread().assertThread()
            x.loadEvents.emit(AndroidSoundLoadEvent(sampleId, status))
        }

        /**
         * Allows at most 8 simultaneous streams. The focus listener is attached before native
         * exists, so updateAutoPause's isInitialized check covers events in between.
         */
        private fun createSoundPool(manager: SoundManager, x: AndroidSoundPool) {
            manager.changeEvent.addListenerNow(x.focusListener)
            val builder = SoundPool.Builder()
            builder.setMaxStreams(8)
            val builder2 = AudioAttributes.Builder()
            builder2.setLegacyStreamType(x.streamType)
            builder.setAudioAttributes(builder2.build())
            x.native = builder.build()
            x.native.setOnLoadCompleteListener(x.loadCompleteListener)
        }

        private fun onFocusEvent(x: AndroidSoundPool) {
            x.updateAutoPause()
        }

        /**
         * The native pool is released only if it was created; the listener is removed either way.
         */
        private fun releaseSoundPool(x: AndroidSoundPool) {
            if (x::native.isInitialized) {
                x.native.setOnLoadCompleteListener(null)
                x.native.release()
            }
            x.manager.changeEvent.unsubscribe(x.focusListener)
        }

        private fun setPausedAsync(x: AndroidSoundPool, value: Boolean) {
            if (x.isDisposed) return
            x.paused = value;
            x.updateAutoPause();
        }
    }

    init {
        instanceCount += 1L
        Clock.thread().post { createSoundPool(manager, this@AndroidSoundPool) }
    }

    override fun createSound(path: String): SoundInstance {
        return AndroidSound(this, path)
    }

    /**
     * Runs on the Clock thread, but the maps are updated on the dispatcher thread via post.
     */
    fun registerLoadedSound(sound: AndroidSound, soundId: Int, path: String) {
        Clock.thread().assertThread()
        dispatcher.post { registerSound(this@AndroidSoundPool, path, sound, soundId) }
    }

    /**
     * Returns while the pool is not enabled. Example: not muted but manager volume 0 leads to
     * autoPause; muted false and volume above 0 leads to autoResume.
     */
    private fun updateAutoPause() {
        Clock.thread().assertThread()

        if (!this.isEnabled) return
        val paused = this.paused || manager.volume == 0F

        if (!this::native.isInitialized) return

        if (paused) native.autoPause() else native.autoResume()
    }

    /**
     * Calls play2 on every registered sound, then empties both maps; the native pool is released
     * afterwards on the Clock thread.
     */
    override fun releaseNative() {
        dispatcher.assertThread()

        instanceCount += -1L
        for (entry in this.sounds) {
            var sound = entry.value
            sound.play2()
        }
        sounds.clear()
        soundsById.clear()

        Clock.thread().post { releaseSoundPool(this@AndroidSoundPool) }
    }

    override fun onMutedChanged(value: Boolean) {
        Clock.thread().post { setPausedAsync(this@AndroidSoundPool, value) }
    }

    /**
     * Volume is clamped to 0..1 and pan to -1..1 (so 2 becomes 1), and loop is stored as
     * playbackId; onStopped then posts the play.
     */
    override fun startSound(path: String, volume: Float, pan: Float, loop: Int) {
        dispatcher.assertThread()
        val sound = getOrCreateSound(path)
        sound.volume = Math.min(1F, Math.max(0f, volume))
        sound.pan = Math.min(1F, Math.max(-1f, pan))
        sound.playbackId = loop
        sound.onStopped()
    }
}
