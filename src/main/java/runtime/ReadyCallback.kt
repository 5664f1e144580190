package runtime

/** Called once what was waited for is ready. */
fun interface ReadyCallback {
    fun run()
}
