package runtime

/** Tells whether something is loaded and loads it, calling back once it is. */
interface LoadController {
    fun isLoaded(): Boolean

    fun load(onReady: ReadyCallback)
}
