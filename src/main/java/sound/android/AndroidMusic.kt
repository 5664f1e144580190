/*
 * Plays one music track through an Android MediaPlayer, which a nested task loads lazily from a
 * path. Loading starts only in pause(), which setLooping(true) calls before setting playRequested.
 * When the load succeeds, onLoadFinished pushes the current volumes and play state to the player.
 * updatePlayState folds playRequested, a successful load, the enabled flag and the manager volume
 * into one playing flag, and setPlaying turns changes of that flag into start or pause calls. The
 * per-channel volume is recomputed from balance, volume2 and the manager volume, including on
 * every manager changeEvent once the listener is attached on the Clock thread.
 */
package sound.android

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import app.locale.LocaleManager
import app.task.Sound
import app.task.SoundManager
import platform.AppContext
import runtime.Clock
import java.io.IOException
import app.analytics.Logger
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent

class AndroidMusic(manager: SoundManager, path: String) : Sound(manager) {
    private val sourcePath = path
    private var player: MediaPlayer
    private val loadTask: MediaPlayerLoadTask
    private var playing = false
    private var playRequested = false
    /**
     * Manager change events carry no hint of what changed, so each event re-evaluates both play
     * state and volume, and the event value is ignored.
     */
    private val stateListener = object:ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            onPlayStateEvent(this@AndroidMusic)
            onVolumeEvent(this@AndroidMusic)
        }
    }
    /**
     * Returning false reports the error as unhandled to MediaPlayer; the error is only logged
     * here.
     */
    private val errorListener = MediaPlayer.OnErrorListener { player, what, extra -> onPlayerError(player, what, extra) }
    override val volume: Float
        get() = volume2

    var balance = 0F
        private set

    /**
     * Reports the player's current position in seconds (milliseconds × 0.001), so 2500 ms gives
     * 2.5; it reports 0 until the load has finished successfully.
     */
    override val duration: Float
        get() {
            if (!isLoaded()) return 0F
            return player.currentPosition * 0.001F
        }

    /**
     * Own volume in 0..1, set by setPan and read through the volume property.
     */
    private var volume2 = 1F
    /**
     * Cached channel levels from updateVolume; they are recomputed before each use, so the 0.5
     * defaults are never applied.
     */
    private var leftVolume = 0.5F
    private var rightVolume = 0.5F
    /**
     * Cleared by setPaused(true); while false, updatePlayState keeps playback stopped.
     */
    private var enabled = true

    /**
     * The player gets music-stream attributes and the error listener before the load task receives
     * it; updateVolume here only computes levels, since nothing is loaded yet.
     */
    init {
        player = MediaPlayer()
        val builder = AudioAttributes.Builder()
        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
        player.setAudioAttributes(builder.build())
        player.setOnErrorListener(errorListener)
        loadTask = MediaPlayerLoadTask(path, player)
        this.updateVolume()

        // The listener is attached only when the Clock thread runs this post, so manager events
        // before that do not reach this instance.
        Clock.thread().post { registerListener(manager, this@AndroidMusic) }
    }

    companion object {
        private fun registerListener(manager: SoundManager, music: AndroidMusic) {
            manager.changeEvent.addListenerNow(music.stateListener)
        }

        private fun unregisterListener(music: AndroidMusic) {
            music.manager.changeEvent.unsubscribe(music.stateListener)
        }

        private fun onVolumeEvent(music: AndroidMusic) {
            music.updateVolume()
        }

        private fun onPlayStateEvent(music: AndroidMusic) {
            music.updatePlayState()
        }

        private fun onPlayerError(player: MediaPlayer, what: Int, extra: Int): Boolean {
            severe("MediaPlayer error, what=$what, extra=$extra")
            return false
        }

        /**
         * On a failed load nothing is applied; isLoaded stays false, so later play-state updates
         * keep playing false.
         */
        private fun onLoadFinished(music: AndroidMusic, event: TaskEvent) {
            if (!music.loadTask.isSuccess) return
            music.updateVolume()
            music.updatePlayState()
        }
    }

    /**
     * Example: requested, loaded and enabled, but a manager volume of 0 gives false, so a running
     * track is paused.
     */
    private fun updatePlayState() {
        setPlaying(playRequested && isLoaded() && isEnabled() && manager.volume > 0F)
    }

    /**
     * The equality check makes repeated calls cheap. Player errors from pause or start are logged
     * rather than thrown, and playing keeps the new value either way.
     */
    private fun setPlaying(value: Boolean) {
        if (value == isPlaying()) return
        this.playing = value
        if (!value) {
            if (isLoaded()) {
                try {
                    player.pause()
                } catch (ex: IllegalStateException) {
                    Logger.recordException(ex)
                }
            }
            return
        }

        if (!isLoaded()) return

        try {
            player.start()
        } catch (ex: IllegalStateException) {
            Logger.recordException(ex)
        }
    }

    private fun isLoaded(): Boolean {
        return loadTask.isFinished && loadTask.isSuccess
    }

    fun isEnabled(): Boolean = this.enabled

    private fun updateVolume() {
        // balance is clamped to 0..1, so (1 - balance) / 2 stays non-negative; with the default
        // balance 0, volume 1 and manager volume 1, left and right are both 1.
        this.leftVolume = 2F * Math.max(0F, (1F - this.balance) / 2F * volume) * manager.volume
        this.rightVolume = 2F * Math.max(0F, (1F + this.balance) / 2F * volume) * manager.volume

        // The player cannot take a volume before loading; onLoadFinished calls updateVolume again
        // after success, so the levels are applied then.
        if (!isLoaded()) return

        try {
            player.setVolume(this.leftVolume, this.rightVolume)
        } catch (ex: IllegalStateException) {
            severe(ex)
        }
    }

    /**
     * A running load is cancelled; a load that never started needs nothing. Unsubscribing happens
     * later, on the Clock thread.
     */
    override fun destroy() {
        player.setOnErrorListener(null)
        player.release()

        Clock.thread().post { unregisterListener(this) }

        if (loadTask.isRunning) {
            loadTask.cancel()
        }
    }

    override fun isPlaying(): Boolean {
        return playing
    }

    /**
     * Starts the load task at most once: a running or finished task (including a failed one)
     * returns here, so the load is never restarted. The finish handler is attached before start().
     */
    override fun pause() {
        if (loadTask.isRunning || loadTask.isFinished) return

        loadTask.onFinishSignal.addFunctionDeferred { event ->
            onLoadFinished(this, event as TaskEvent)
        }
        loadTask.start()
    }

    /**
     * Stores whether playback is wanted. true first triggers the load, then updatePlayState starts
     * the player only if the load is already done; otherwise onLoadFinished starts it later. false
     * clears the request and pauses.
     */
    override fun setLooping(value: Boolean) {
        if (playRequested == value) return

        if (!value) {
            playRequested = false
            updatePlayState()
            return
        }

        pause()
        playRequested = true

        updatePlayState()
    }

    /**
     * Sets only the player's looping flag.
     */
    override fun setMuted(value: Boolean) {
        player.isLooping = value
    }

    /**
     * Stores the value clamped to 0..1 as balance. The comparison uses the unclamped value, so
     * calling with 1.5 twice recomputes both times, because balance holds 1.
     */
    override fun setVolume(value: Float) {
        if (this.balance == value) return
        this.balance = Math.min(1F, Math.max(0f, value))
        updateVolume()
    }

    /**
     * The flag stores the inverse of value, so setPaused(true) disables playback and
     * setPaused(false) re-enables it.
     */
    override fun setPaused(value: Boolean) {
        if (this.enabled == !value) return

        this.enabled = !value

        updatePlayState()
    }

    /**
     * Stores the value clamped to 0..1 as volume2; for example -0.3 becomes 0, which silences both
     * channels.
     */
    override fun setPan(pan: Float) {
        if (volume2 == pan) return
        this.volume2 = pan
        this.volume2 = Math.min(1F, Math.max(0F, pan))
        this.updateVolume()
    }

    /**
     * Finishes asynchronously: doStart sets the data source and calls prepareAsync, and done()
     * comes from the prepared listener.
     */
    class MediaPlayerLoadTask(private val path: String, private val native: MediaPlayer) : Task2() {

        /**
         * Detaching the listener first keeps a later prepare from calling done() a second time.
         */
        private fun onPrepared(task: MediaPlayerLoadTask, prepared: MediaPlayer) {
            task.native.setOnPreparedListener(null)
            task.done()
        }
        private val preparedListener = MediaPlayer.OnPreparedListener { prepared -> onPrepared(this, prepared) }

        override fun doStart() {
            val assetPrefix = "assets://"

            var sourcePath = path

            // Paths without a scheme and not absolute are read from the assets
            val isAsset = sourcePath.contains("://") || sourcePath.startsWith("/")
            // isAsset is true for paths with a scheme or absolute paths, so its negation marks
            // plain relative asset paths.
            var isAssetPath = !isAsset

            if (!isAssetPath && sourcePath.startsWith(assetPrefix)) {
                sourcePath = sourcePath.substring(assetPrefix.length)
                isAssetPath = true
            }

            // The asset descriptor is closed when the use block ends, right after setDataSource.
            try {
                if (isAssetPath) {
                    AppContext.getContext().assets.openFd(sourcePath).use { assetFd ->
                        native.setDataSource(assetFd.fileDescriptor, assetFd.startOffset, assetFd.length)
                    }
                } else {
                    native.setDataSource(sourcePath)
                }
            } catch (ex: IllegalArgumentException) {
                errorFinish(RsError("error", LocaleManager.getString("Error")))
                return
            } catch (ex: IllegalStateException) {
                errorFinish(RsError("error", LocaleManager.getString("Error")))
                return
            } catch (ex: IOException) {
                errorFinish(RsError("error", LocaleManager.getString("Error")))
                return
            }

            this.native.setOnPreparedListener(this.preparedListener)

            // If prepareAsync throws, the exception is only logged and the listener detached, so
            // done() is not reached through onPrepared.
            try {
                native.prepareAsync()
            } catch (ex: Exception) {
                Logger.recordException(ex)
                native.setOnPreparedListener(null)
            }
        }
    }
}
