package rs.lib.mp.pixi

/**
 * Frame timing of a renderer: frameTime is the length of the last frame in ms; after start, the
 * frames are counted while the stats are enabled.
 */
class FrameStats {
    var frameTime: Long = 0L
        private set

    var frameCount = 0
        private set

    var isEnabled = false
        private set

    var isStarted = false
        private set

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    fun start() {
        isStarted = true
        frameCount = 0
    }

    fun onFrame(deltaMs: Long) {
        frameTime = deltaMs
        if (isStarted && isEnabled) {
            frameCount++
        }
    }
}
