/*
 * A SoundPool-backed sound that loads through a SoundLoadTask used as its channel. Each stream
 * operation is posted to the Clock thread, where the companion's handlers run, and most of them
 * return at once when isPlayRequested is true. onStopped, which the pool's startSound calls, marks
 * pendingPlay, starts the load if needed and starts a stream once loaded; onLoadTaskFinished
 * resumes a play that was pending during the load. A streamId of 0 means no stream. updatePlayback
 * starts or stops the stream according to whether the manager volume times this volume is audible,
 * and applyVolume pushes channel levels and pause state.
 */
package sound.android

import android.media.AudioManager
import android.media.SoundPool
import app.task.BaseTask
import app.task.SoundInstance
import runtime.Clock
import rs.core.event.ObjectEventListener
import rs.core.p

class AndroidSound(private val pool: AndroidSoundPool, path: String) : SoundInstance(path) {
    /**
     * Attached to the manager's changeEvent on the Clock thread; each event re-applies volume
     * unless isPlayRequested is true.
     */
    private val poolListener:ObjectEventListener<Any?> = object:ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isPlayRequested) return
            onPoolEvent(this@AndroidSound)
        }
    }
    /**
     * Stream id returned by SoundPool.play; 0 means no stream, which is also what play returns
     * when it fails.
     */
    private var streamId = 0
    /**
     * Set when a play is requested and cleared by stopPendingAsync; startLoopIfPending and
     * applyVolume act only while it is set.
     */
    private var pendingPlay = false
    private var paused2 = false
    /**
     * SoundPool sample id set by SoundLoadTask; -1 until the load is issued. Load-complete events
     * are matched against it.
     */
    var soundId = -1
    private val soundPool:SoundPool
        get() = pool.native

    init {
        Clock.thread().post { registerPoolListener(this) }
    }

    override fun createChannel(): BaseTask {
        Clock.thread().assertThread()
        return SoundLoadTask(pool, this, path)
    }

    /**
     * When loaded, this disposes the whole pool, then posts stopStream, which detaches the
     * listener and stops any stream.
     */
    override fun onPlay() {
        if (isLoaded) {
            pool.dispose()
        }
        Clock.thread().post { stopStream(this) }
    }

    override fun onPanChanged(value: Float) {
        Clock.thread().post { applyVolumeAsync(this) }
    }

    override fun onPausedChanged(value: Boolean) {
        Clock.thread().post { setPausedAsync(this, value) }
    }

    override fun onVolumeChanged(value: Float) {
        Clock.thread().post { refreshVolumeAsync(this) }
    }

    override fun onStopped() {
        Clock.thread().post { playAsync(this) }
    }

    override fun onReleased() {
        Clock.thread().post { stopPendingAsync(this) }
    }

    /**
     * Called from SoundLoadTask.doFinish. On success a play requested during the load starts now;
     * on failure pendingPlay stays set and no stream starts.
     */
    fun onLoadTaskFinished(task: SoundLoadTask) {
        if (task.isSuccess) {
            Clock.thread().post { startLoopIfPending(this) }
        }
    }

    companion object {
        private fun registerPoolListener(sound: AndroidSound) {
            sound.pool.manager.changeEvent.addListenerNow(sound.poolListener)
        }

        private fun onPoolEvent(sound: AndroidSound) {
            sound.applyVolume()
        }

        private fun startLoopIfPending(sound: AndroidSound) {
            if (sound.isPlayRequested) {
                return
            }
            if (sound.pendingPlay) {
                sound.startLoop()
            }
        }

        /**
         * Unsubscribing here means pool events no longer reach this sound, even if no stream was
         * running.
         */
        private fun stopStream(sound: AndroidSound) {
            sound.pool.manager.changeEvent.unsubscribe(sound.poolListener)

            if (sound.streamId == 0) {
                return
            }
            sound.soundPool.stop(sound.streamId)
            sound.streamId = 0
        }

        private fun applyVolumeAsync(sound: AndroidSound) {
            if (sound.isPlayRequested) {
                return
            }

            sound.applyVolume()
        }

        /**
         * setPaused2 pauses or resumes the stream directly; updatePauseState then acts only while
         * the pool is not enabled.
         */
        private fun setPausedAsync(sound: AndroidSound, value: Boolean) {
            if (sound.isPlayRequested) {
                return
            }

            if (sound.paused2 == value) {
                return
            }

            sound.setPaused2(value)
            sound.updatePauseState()
        }

        private fun refreshVolumeAsync(sound: AndroidSound) {
            if (sound.isPlayRequested) {
                return
            }

            sound.applyVolume()
        }

        /**
         * Returns early while isPlaybackIdUnset holds and a stream exists or a play is already
         * pending, so no second stream starts. Otherwise it marks the play pending: an unfinished
         * load is started once and finishing it resumes the play, a failed load does nothing, and
         * a successful one plays now.
         */
        private fun playAsync(sound: AndroidSound) {
            if (sound.isPlayRequested) {
                return
            }

            if (sound.isPlaybackIdUnset && sound.streamId != 0) {
                return
            }

            if (sound.isPlaybackIdUnset && sound.pendingPlay) {
                return
            }

            sound.pendingPlay = true

            if (!sound.channel.isFinished) {
                if (!sound.channel.isRunning) {
                    sound.channel.start()
                }
                return
            }

            if (!sound.channel.isSuccess) {
                return
            }

            sound.startLoop()
        }

        /**
         * Acts only on a pending play; the flag is cleared before stopping so a later load
         * completion does not restart the stream.
         */
        private fun stopPendingAsync(sound: AndroidSound) {
            if (sound.isPlayRequested) {
                return
            }

            if (!sound.pendingPlay) {
                return
            }

            sound.pendingPlay = false
            if (sound.streamId == 0) {
                return
            }

            sound.soundPool.stop(sound.streamId)
            sound.streamId = 0
        }
    }

    /**
     * managerVolume here feeds only the log line; updatePlayback starts the stream, and a sound
     * already marked paused is paused right after starting.
     */
    private fun startLoop() {
        val managerVolume = if (pool.streamType == AudioManager.STREAM_MUSIC) pool.manager.volume else 1F
        if (this.playbackId == -1) {
            p("AndroidSound.mainLoadedStart(), loop, " +
                    "path=$path, " +
                    "managerVolume=$managerVolume, " +
                    "streamType=${pool.streamType}, " +
                    "name=${this.title}")
        }

        updatePlayback()
        if (this.paused2 && streamId != 0) soundPool.pause(streamId)
    }

    /**
     * Starts a stream when it should be audible and none counts as running, and stops it in the
     * reverse case. Example: pan 0, volume 1, manager 0.5 and no stream gives play with 0.5 × 0.5
     * = 0.25 on each side; manager 0.01 is treated as 0, so a running stream is stopped.
     */
    private fun updatePlayback() {
        // Volumes below 0.02 count as silent
        val managerVolume = if (pool.streamType == AudioManager.STREAM_MUSIC) {
            pool.manager.volume
        } else {
            1F
        }.let {
            if (it < 0.02) 0F
            else it
        }

        val playRequested = managerVolume * this.volume > 0F

        // A stream counts as running only with a non-zero id while isPlaybackIdUnset is true.
        val updateRequested = this.streamId != 0 && isPlaybackIdUnset
        if (updateRequested != playRequested) {
            if (playRequested) {
                val leftVolume = Math.min(1F, Math.max(0F, (1F - pan) / 2F * volume) * managerVolume)
                val rightVolume = Math.min(1F, Math.max(0F, (1F + pan) / 2F * volume) * managerVolume)
                streamId = soundPool.play(soundId, leftVolume, rightVolume, 0, playbackId, rate)
            } else {
                soundPool.stop(this.streamId)
                this.streamId = 0
            }
            return
        }
    }

    /**
     * Must run on the Clock thread. For a pending play, updatePlayback may first start or stop the
     * stream, then the levels go to whatever stream remains.
     */
    private fun applyVolume() {
        Clock.thread().assertThread()

        if (this.pendingPlay) {
            if (isPlaybackIdUnset) {
                this.updatePlayback()
            }
        }

        // Same scale as updatePlayback: pan 0 and volume 1 give 0.5 per side here.
        val managerVolume = if (pool.streamType == AudioManager.STREAM_MUSIC) pool.manager.volume else 1F
        val leftVolume = Math.min(1F, Math.max(0F, (((1F - pan)) / 2F * volume) * managerVolume))
        val rightVolume = Math.min(1F, Math.max(0F, (((1F + pan)) / 2F * volume) * managerVolume))

        if (streamId != 0) {
            soundPool.setVolume(this.streamId, leftVolume, rightVolume)
        }
        updatePauseState()
    }

    /**
     * Acts only when the pool is not enabled. A volume of 0 resumes the stream even if paused2 is
     * set.
     */
    private fun updatePauseState() {
        if (pool.isEnabled) return

        val paused = this.paused2 && volume > 0F
        if (this.streamId == 0) return
        if (paused) {
            soundPool.pause(this.streamId)
        } else {
            soundPool.resume(this.streamId)
        }
    }

    /**
     * The flag is stored even with no stream, so startLoop can pause a stream started later.
     */
    private fun setPaused2(value: Boolean) {
        if (this.paused2 == value) return
        paused2 = value
        if (value) {
            if (streamId == 0) return
            soundPool.pause(streamId)
        } else {
            if (streamId == 0) return
            soundPool.resume(streamId)
        }
    }
}
