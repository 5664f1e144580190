/*
 * Loads one sound into the pool's SoundPool and finishes when the matching load-complete event
 * arrives. doStart resolves the path, subscribes onSoundLoaded to pool.loadEvents, issues the
 * load, stores the sample id in sound.soundId and registers the sound. onSoundLoaded ignores other
 * sample ids and ends with an error on a non-zero status. doFinish disconnects the handler and
 * tells the sound the outcome.
 */
package sound.android

import app.locale.LocaleManager
import app.task.BaseTask
import platform.AppContext
import runtime.Clock
import java.io.FileNotFoundException
import rs.core.RsError
import rs.core.file.FileUtil
import rs.core.severe
import rs.core.task.TaskEvent

class SoundLoadTask(private val pool: AndroidSoundPool, private val sound: AndroidSound, private val path: String) : BaseTask() {
    /**
     * Every task of the pool hears every event, so only this sound's sample id counts; status 0
     * means success.
     */
    private fun onSoundLoaded(event: AndroidSoundLoadEvent) {
        Clock.thread().assertThread()

        if (this.sound.soundId != event.sampleId) return

        if (event.status != 0) {
            errorFinish(RsError("error", LocaleManager.getString("Error"), "status=${event.status}"))
            return
        }

        done()
    }

    /**
     * Runs on success and on error, so the handler is always disconnected and the sound is always
     * notified.
     */
    override fun doFinish(e: TaskEvent) {
        pool.loadEvents.disconnectFunction(this::onSoundLoaded)
        this.sound.onLoadTaskFinished(this)
    }

    override fun doStart() {
        val assetPrefix = "assets://"

        var sourcePath = path

        // Paths without an extension default to mp3
        val sourceExtension = FileUtil.getExtension(sourcePath)
        // Example: "sfx/click" becomes "sfx/click.mp3".
        if (sourceExtension == null) {
            sourcePath += ".mp3"
        }

        val isAsset = sourcePath.contains("://") || sourcePath.startsWith("/")
        var isAssetPath = !isAsset
        if (!isAssetPath && sourcePath.startsWith(assetPrefix)) {
            sourcePath = sourcePath.substring(assetPrefix.length)
            isAssetPath = true
        }

        // Connected before load() so the handler is in place when the completion event is emitted.
        pool.loadEvents.connectFunction(this::onSoundLoaded)
        var sound = this.sound
        if (isAssetPath) {
            val assets = AppContext.getContext().assets
            try {
                // Asset paths are resolved under the manager's assetsPath, for example "sounds"
                // plus "/sfx/click.mp3".
                val fd = assets.openFd(pool.manager.assetsPath + "/" + sourcePath)
                sound.soundId = fd.use { pool.native.load(it, 1) }
            } catch (ex: FileNotFoundException) {
                val error = RsError("error", LocaleManager.getString("Error"), "status=${ex.message}")
                severe("Sound load error, path=$path")
                errorFinish(error)
                return
            }
        } else {
            sound.soundId = pool.native.load(sourcePath, 1)
        }

        // Registered under the path as given, not the resolved one.
        pool.registerLoadedSound(this.sound, sound.soundId, path)

        // The task must still be running here, because completion comes only later through
        // onSoundLoaded.
        if (!(isFinished.not())) {
            throw IllegalStateException("Finished too early unexpectedly")
        }
    }
}
