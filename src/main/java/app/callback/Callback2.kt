package app.callback

/**
 * A callback with no arguments: an outcome to run once it happens.
 */
fun interface Callback2 {
    fun invoke()
}
