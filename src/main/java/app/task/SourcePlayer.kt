package app.task

/**
 * The one sound a sound manager plays on its own, outside the pools: setting a source stops and
 * releases the one before and starts the new one; null leaves it silent.
 */
class SourcePlayer {
    var source: Sound? = null
        private set

    fun setSource(value: Sound?) {
        if (source === value) return
        source?.destroy()
        source = value
        value?.play()
    }
}
