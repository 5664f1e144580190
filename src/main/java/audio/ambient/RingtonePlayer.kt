/*
 * Starts and stops the sound for a ringing alarm or a ringtone preview. A ringtone equal to
 * RingtonePickerActivity.yoUri plays through an AmbientSoundPlayer held in player; any other
 * ringtone goes to AlarmSoundPlayer, as a file looked up from the Uri or as an alarm start. The
 * ringing flag gates stop(), which tears down both paths, and release() calls stop() before
 * resetting the sound manager.
 */
package audio.ambient

import alarm.AlarmInstance
import android.content.Context
import android.net.Uri
import app.analytics.Analytics2
import app.analytics.Logger
import assertions.requireFalse
import debug.DebugFlags
import power.AlarmSoundPlayer
import rs.core.print
import sound.android.AndroidSoundManager
import yo.alarm.lib.AlarmService
import yo.host.ui.alarm.RingtonePickerActivity

class RingtonePlayer(private val context: Context) {
    private val soundManager = AndroidSoundManager(context, "sound")
    private var player: AmbientSoundPlayer? = null
    private var ringingInstance: AlarmInstance? = null
    private var ringing = false

    fun release() {
        stop()
        if (ringingInstance != null) {
            val module = player
            if (module != null) {
                if (ringing) {
                    module.stop()
                    player = null
                }
            }
        }
        soundManager.reset()
    }

    fun playUri(uri: Uri) {
        if (DebugFlags.enabled) {
            Logger.logWithTag("AlarmSoundController", "play: $uri")
        }
        // Preview: quiet, vibration and enabled are all off, and any earlier player is stopped
        // first so two never play at once.
        if (RingtonePickerActivity.yoUri == uri) {
            player?.stop()
            val player = AmbientSoundPlayer(soundManager)
            player.quiet = false
            player.vibrate = false
            player.enabled = false
            player.start()
            this.player = player
        } else {
            // Other Uris are resolved to a file path from the _data column of the first row. The
            // cursor is closed even if reading fails, and nothing plays when no path is found.
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            if (cursor != null) {
                var path: String? = null
                try {
                    if (cursor.moveToFirst()) {
                        var i = cursor.getColumnIndex("_data")
                        if (i >= 0) {
                            path = cursor.getString(i)
                        }
                    }
                    if (DebugFlags.enabled) {
                        Logger.log("play: path=%s", path.toString())
                    }
                } finally {
                    cursor.close()
                }
                if (path != null) {
                    AlarmSoundPlayer.playFile(context, path, false)
                }
            }
        }
        // Set even when no path was found, so a later stop() still runs its teardown.
        ringing = true
    }

    fun playAlarm(alarmInstance: AlarmInstance) {
        print("AlarmSoundController", "play: instance id ${alarmInstance.id}")
        // Starting a second alarm while one rings is rejected; stop() must come first.
        requireFalse(ringing, "Already ringing")
        val parameters = HashMap<String, String>()
        parameters.put("action", "ring")
        Analytics2.logEvent("alarmClock", parameters)
        ringingInstance = alarmInstance
        // Any non-zero quiet mode plays the alarm quietly.
        val quiet = AlarmService.getQuietMode() != 0
        if (RingtonePickerActivity.yoUri == alarmInstance.ringtone) {
            player?.stop()
            val player = AmbientSoundPlayer(soundManager)
            player.quiet = quiet
            player.vibrate = alarmInstance.vibrate
            player.start()
            this.player = player
        } else {
            AlarmSoundPlayer.startAlarm(context, alarmInstance, quiet)
        }
        ringing = true
    }

    fun stop() {
        Logger.logWithTag("AlarmSoundController", "stop: isRinging=$ringing")
        if (!ringing) {
            return
        }
        // Cleared first. AlarmSoundPlayer.stopPlayback is then called whichever path played, so
        // both kinds of playback end.
        ringing = false
        val player = player
        player?.stop()
        this.player = null
        AlarmSoundPlayer.stopPlayback(context)
        ringingInstance = null
    }

    companion object AlarmSoundControllerCompanion {
    }
}
