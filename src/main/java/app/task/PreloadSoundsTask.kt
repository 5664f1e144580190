/*
 * Composite task that registers itself with FilePurgeManager, even when there are no sounds, and
 * then adds each sound's channel as a child task. If a sound's path does not exist, the task
 * finishes at once with a localized error. Channels added before that sound stay added.
 */
package app.task

import app.locale.LocaleManager
import rs.core.RsError
import rs.core.file.DirectoryPath
import rs.core.file.FilePurgeManager
import rs.core.task.CompositeTask

/**
 * This task prevents purging files that are being preloaded.
 */
abstract class PreloadSoundsTask(private val pool: SoundPool2, private val directory: DirectoryPath, val sounds: Array<SoundInstance>) : CompositeTask() {
    override fun doStart() {
        FilePurgeManager.addWatchedTask(this)
        if (sounds.isEmpty()) {
            return
        }

        for (sound in sounds) {
            if (!DirectoryPath(sound.path).exists()) {
                errorFinish(RsError("error", LocaleManager.getString("Error")))
                return
            }

            add(sound.channel)
        }
    }
}
