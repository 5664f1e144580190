package audio.ambient

import android.content.Context
import android.media.AudioManager
import android.os.Vibrator
import app.system.SystemContext
import app.task.SoundManager
import app.time.FrameTicker
import sound.android.AndroidSoundManager
import sound.android.AndroidSoundPool

/**
 * Base for alarm-stream sounds. The playing flag makes start and stop no-ops when repeated.
 * Subclasses supply onStart and onStop.
 */
abstract class AmbientSoundModule(private var soundManager: SoundManager) {
    var quiet = false
    var vibrate = false
    var enabled = true

    private var playing = false
    /**
     * Quiet mode plays at one eighth of full volume.
     */
    val volumeScale: Float
        get() = if (quiet) .125f else 1f

    protected var stream: AndroidSoundPool? = null
        private set
    protected var controller = FrameTicker()
        private set

    fun start() {
        if (playing) return
        playing = true
        val manager = (soundManager as AndroidSoundManager).audioManager
        // Transient focus on the alarm stream, released again in stop.
        manager.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        val context = SystemContext.initializer.getInstance().getAppContext()
        val audioManager = (soundManager as AndroidSoundManager).audioManager
        // Vibrates only in normal or vibrate ringer mode, so silent mode stays silent.
        if (vibrate && isVibrationAllowed(audioManager)) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Repeat index 0 loops the 500 ms pause and 500 ms buzz until cancel() in stop.
            vibrator.vibrate(VIBRATE_PATTERN, 0)
        }
        stream = AndroidSoundPool(soundManager, AudioManager.STREAM_ALARM)
        controller.setRunning(true)
        // Runs last, once the stream exists and the ticker is running.
        onStart()
    }

    fun stop() {
        if (!playing) return
        playing = false
        // Runs before the stream is disposed, so subclasses can still use it.
        onStop()
        (soundManager as AndroidSoundManager).audioManager.abandonAudioFocus(null)
        val vibrator = SystemContext.initializer.getInstance().getAppContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.cancel()
        controller.setRunning(false)
        stream?.dispose()
        stream = null
    }

    /** Sounds fade in over the first seconds while the module is enabled (not for a preview). */
    protected val fadeIn: Boolean
        get() = enabled

    /** The queue the module's sounds are scheduled on; it runs while the module plays. */
    protected fun scheduler(): FrameTicker = controller

    /** The volume all sounds are scaled by: the manager's volume, lowered in quiet mode. */
    protected fun masterVolume(): Float = soundManager.volume * volumeScale

    /** The alarm-stream pool while the module plays, else null. */
    protected fun player(): AndroidSoundPool? = stream

    /** Plays the sound at the volume and balance (-1 left to 1 right), repeated [priby] times. */
    protected fun AndroidSoundPool.play(path: String, volume: Float, balance: Float, priby: Int) {
        play(path, volume, balance, priby)
    }

    protected abstract fun onStart()

    protected abstract fun onStop()

    companion object AlarmEffectCompanion {
        private val VIBRATE_PATTERN = longArrayOf(500, 500)

        private fun isVibrationAllowed(audioManager: AudioManager): Boolean {
            return audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL || audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE
        }
    }
}
