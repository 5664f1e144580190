package app.task

import rs.core.event.FunctionSignal

abstract class SoundManager(
    /**
     * Path to the assets directory.
     */
    val assetsPath: String
) {
    companion object

    /**
     * Global volume multiplier.
     */
    var volume: Float = 1f
        set(value) {
            // Setting the same value emits nothing; any real change emits changeEvent with a null
            // payload.
            if (field == value) return
            field = value
            changeEvent.emit(null)
        }

    /**
     * Emitted when some of the sound manager settings are changed (e.g. global volume)
     */
    @JvmField
    var changeEvent = FunctionSignal(true)

    /** The sound played outside the pools (see [SourcePlayer]). */
    val player = SourcePlayer()

    fun reset() {
    }

    /** The window is gone: the settings' listeners are dropped. */
    open fun dispose() {
        changeEvent.removeAllListeners()
    }
}
