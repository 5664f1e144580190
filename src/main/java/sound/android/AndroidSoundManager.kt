/*
 * A SoundManager that obtains the system AudioManager from the given context when constructed.
 */
package sound.android

import android.content.Context
import android.media.AudioManager
import app.task.SoundManager

class AndroidSoundManager(context: Context, assetsPath: String) : SoundManager(assetsPath) {
    val audioManager:AudioManager

    init {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
}
