/*
 * Holds one MediaPlayer and a vibrating flag as shared state. Every start calls stopPlayback
 * first, so a new sound replaces the old one and any leftover vibration is cancelled. startAlarm
 * and playFile differ only in the data source they hand to start; startAlarm then starts vibration
 * when the alarm asks for it.
 */
package power

import alarm.AlarmInstance
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Vibrator

/**
 * Plays an alarm's ringtone (or a sound file) on the alarm stream, looping, through one
 * MediaPlayer; quiet mode plays at one eighth of full volume, as the built-in sound does. The
 * alarm's vibration repeats 500 ms off, 500 ms on until playback stops.
 */
object AlarmSoundPlayer {
    private const val QUIET_VOLUME = .125f
    private val VIBRATE_PATTERN = longArrayOf(500, 500)

    private var player: MediaPlayer? = null
    private var vibrating = false

    @JvmStatic
    fun startAlarm(context: Context, instance: AlarmInstance, quiet: Boolean) {
        // An alarm with no ringtone plays the system's default alarm sound.
        val uri = instance.ringtone ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        start(context, quiet) { it.setDataSource(context, uri) }
        if (instance.vibrate) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Repeat index 0 restarts the pattern from its beginning until stopPlayback cancels
            // it.
            vibrator.vibrate(VIBRATE_PATTERN, 0)
            vibrating = true
        }
    }

    @JvmStatic
    fun playFile(context: Context, path: String, quiet: Boolean) {
        start(context, quiet) { it.setDataSource(path) }
    }

    @JvmStatic
    fun stopPlayback(context: Context) {
        player?.let {
            // stop is called only while playing; release frees the player in either case.
            if (it.isPlaying) it.stop()
            it.release()
        }
        player = null
        if (vibrating) {
            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel()
            vibrating = false
        }
    }

    private fun start(context: Context, quiet: Boolean, source: (MediaPlayer) -> Unit) {
        stopPlayback(context)
        val player = MediaPlayer()
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        // If setting the source or preparing fails, the new player is released and the error goes
        // to the caller; the stored player stays null, since stopPlayback already cleared it.
        try {
            source(player)
            player.isLooping = true
            val volume = if (quiet) QUIET_VOLUME else 1f
            player.setVolume(volume, volume)
            // prepare is synchronous and blocks the calling thread until the source is ready.
            player.prepare()
            player.start()
        } catch (e: Exception) {
            player.release()
            throw e
        }
        // Stored only after start succeeded, so stopPlayback never sees a half-built player.
        this.player = player
    }

}
