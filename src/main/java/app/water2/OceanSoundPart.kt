/*
 * Drives three looped ocean sounds whose volumes follow the wind speed in the landscape weather.
 * The companion builds a load task that loads the three files from one directory, and the part
 * reads the loaded loops back from that task by index. While the part is enabled and not muted, it
 * subscribes to landscape changes and recomputes volumes on each one. Enable, mute and reset calls
 * change the pause state and that subscription.
 */
package app.water2

import app.task.PreloadSoundsTask
import app.task.SoundController
import app.task.SoundFactory
import app.task.SoundInstance
import app.task.SoundPool2
import app.file.ZipDownloadTask
import landscape4.LandscapeContext
import runtime.Clock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import rs.core.event.DeltaEvent
import rs.core.file.DirectoryPath
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer

class OceanSoundPart(
    private val landscapeContext: LandscapeContext,
    private val loadTask: OceanLoadTask
    ): SoundController(landscapeContext.soundManager) {
    /**
     * These are read from indexes 0, 1 and 2 of the load task's array, so that array needs at
     * least three entries. createLoadTask builds exactly three, from ocean1, ocean2 and ocean3.
     */
    private val loop1: SoundInstance
    private val loop2: SoundInstance
    private val loop3: SoundInstance
    init {
        this.loop1 = loadTask.getLoops()[0]
        this.loop2 = loadTask.getLoops()[1]
        this.loop3 = loadTask.getLoops()[2]
        // Loops start silent and stay silent until updateVolumes first runs; they are paused
        // unless already enabled.
        this.loop1.volume = 0f
        this.loop2.volume = 0f
        this.loop3.volume = 0f
        this.loop1.isPaused = !this.isEnabled
        this.loop2.isPaused = !this.isEnabled
        this.loop3.isPaused = !this.isEnabled
    }

    // Listens to landscape changes only while enabled and not muted
    private fun updatePlayback() {
        // Playback follows landscape changes only when isMuted is false and isEnabled is true.
        val shouldPlay = !this.isMuted && this.isEnabled
        val isPlaying = if (landscapeContext.onChange.isConnected(this::onLandscapeContextChange)) true else false
        // Returning early stops connect or disconnect from running twice for the same state.
        if (shouldPlay == isPlaying) return
        if (shouldPlay) {
            landscapeContext.onChange.connectFunction(this::onLandscapeContextChange)
        } else {
            landscapeContext.onChange.disconnectFunction(this::onLandscapeContextChange)
        }
    }

    /**
     * Maps normalized wind w to three volumes through c = w^1.5, and a missing speed counts as 0.
     * Example: w = 0 gives loop1 0.05 and loops 2 and 3 silent; c = 0.5 gives 0.01, 0.12 and 0.05;
     * w = 1 gives 0, 0 and 0.5.
     */
    private fun updateVolumes() {
        var weatherConditions = landscapeContext.getWeather()
        val windData = weatherConditions.wind
        val windSpeed = if (windData.speed.isProvided()) {
            WaterLayer.normalize(windData.speed.getValue())
        } else {
            0f
        }
        val isCalm = windSpeed.toDouble().pow(1.5).toFloat()
        val isModerate = 1 - abs(isCalm - 0.5f) * 2f
        val isLaminar = (1 - isModerate * 0.8f) * 0.5f
        val fallOff = 10f * isCalm
        // The outer max keeps this between 0.5 and 1. With c = 0 it is 0.5, and from c = 0.1
        // upward it is 1.
        val clamp = max(min(max(fallOff, 0f), 1f), 0.5f)
        val volume1 = (1 - isCalm) * isLaminar * 0.2f * clamp //no wind
        val volume2 = isModerate * 0.5f * 0.8f * 0.3f //gentle wind
        loop1.volume = volume1
        loop2.volume = volume2
        loop3.volume = isLaminar * isCalm * 1f //strong wind
    }

    /**
     * Drops the landscape subscription, so only a later updatePlayback call, run from an enabled
     * or muted change, restores it.
     */
    override fun onReset() {
        loop1.play()
        loop2.play()
        loop3.play()
        landscapeContext.onChange.disconnectFunction(this::onLandscapeContextChange)
    }

    override fun onEnabledChanged(value: Boolean) {
        loop1.isPaused = !value
        loop2.isPaused = !value
        loop3.isPaused = !value
        updatePlayback()
        // Volumes are refreshed at once, so loops do not keep stale levels until the next
        // landscape change.
        if (value && !isMuted) {
            updateVolumes()
        }
    }

    override fun onMutedChanged(value: Boolean) {
        // When unmuting while enabled, volumes are set before the loops are touched and the
        // subscription is restored.
        if (!value && isEnabled) {
            updateVolumes()
        }
        loop1.onStopped()
        loop2.onStopped()
        loop3.onStopped()
        loop1.isPaused = !this.isEnabled
        loop2.isPaused = !this.isEnabled
        loop3.isPaused = !this.isEnabled
        updatePlayback()
    }

    fun onLandscapeContextChange(e: DeltaEvent) {
        updateVolumes()
    }

    companion object Factory {

        /**
         * checkNotNull throws IllegalStateException if the landscape has no sound manager. The
         * array order fixes which file becomes loop1, loop2 and loop3. Each start of the task
         * marks the pack used.
         */
        fun createLoadTask(landscapeContext: LandscapeContext, dir: DirectoryPath): OceanLoadTask {
            val pool = SoundFactory.createPool(checkNotNull(landscapeContext.soundManager))
            val loops: Array<SoundInstance> = arrayOf(
                pool.loadSound(dir.getPath() + "/" + "ocean1.ogg"),
                pool.loadSound(dir.getPath() + "/" + "ocean2.ogg"),
                pool.loadSound(dir.getPath() + "/" + "ocean3.ogg")
            )
            val result = OceanLoadTask(pool, dir, loops)
            result.onStartSignal.listen { markFilesUsed() }
            return result
        }

        fun createPackDescriptor(): ZipDownloadTask {
            val dir = "/water"
            val url = AppdataServer.SERVER_URL + dir
            return ZipDownloadTask("ocean_sound_pack", 0, url, "appdata/water")
        }

        /**
         * Checks the thread against Clock's controller, then records usage under the pack name
         * given in createPackDescriptor plus "_0".
         */
        private fun markFilesUsed() {
            Clock.getThreadController().checkThread()
            YoModel.appdataRepo.markFileUsage("water/ocean_sound_pack_0", 604800000L)
        }
    }

    /**
     * Keeps the same loops array it hands to the base task, so the sound part can read them by
     * index.
     */
    class OceanLoadTask(
        pool: SoundPool2,
        dir: DirectoryPath,
        private val loops: Array<SoundInstance>
    ) : PreloadSoundsTask(pool, dir, loops) {

        fun getLoops(): Array<SoundInstance> {
            return loops
        }
    }
}
