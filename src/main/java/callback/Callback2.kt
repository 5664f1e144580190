package callback

/** A callback that takes nothing: told that something happened or finished. */
typealias Callback2 = () -> Unit
