package callback

/**
 * A one-argument callback: the caller passes what it reports (a finished script, a position, an
 * item).
 */
fun interface BooleanCallback {
    operator fun invoke(value: Any?)
}
