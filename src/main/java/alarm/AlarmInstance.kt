package alarm

import android.net.Uri

/**
 * One ringing of an alarm: its id, the ringtone to play (null for the system's default alarm
 * sound) and whether the device vibrates while it rings.
 */
class AlarmInstance(
    val id: Long,
    val ringtone: Uri?,
    val vibrate: Boolean,
)
