package app.task

abstract class SoundController(private val soundManager: SoundManager) {
    /**
     * Whether the sound controller is muted.
     */
    var isMuted: Boolean = false
        set(value) {
            // Setting the current value again does not call onMutedChanged.
            if (field == value) return
            field = value
            onMutedChanged(value)
        }


    /**
     * Whether the sound controller is enabled.
     */
    var isEnabled: Boolean = true
        set(value) {
            // onEnabledChanged fires only when the flag actually flips.
            if (field == value) return
            field = value
            onEnabledChanged(value)
        }

    /**
     * Call it to reset the sound controller.
     */
    fun reset() {
        // Flags are left as they are; all reset behaviour is delegated to onReset.
        onReset()
    }

    /**
     * Called on reset().
     */
    abstract fun onReset()

    /**
     * Called when the sound controller is enabled or disabled.
     */
    abstract fun onEnabledChanged(enabled: Boolean)

    /**
     * Called when the sound controller is muted or unmuted.
     */
    abstract fun onMutedChanged(muted: Boolean)
}
