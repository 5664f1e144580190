package assertions

/** Throws IllegalStateException with the message when the value is true. */
fun requireFalse(value: Boolean, message: String) {
    check(!value) { message }
}
