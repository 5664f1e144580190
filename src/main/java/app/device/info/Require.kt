package app.device.info

/** Throws IllegalStateException with [message] when [value] is true. */
fun requireFalse(value: Boolean, message: String) {
    check(!value) { message }
}
