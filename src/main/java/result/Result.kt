/*
 * Sealed result type; its Value variant wraps any value, and emptyValue wraps Unit.
 */
package result

sealed interface Result {

    @JvmInline
    value class Value(override val value: Any?) : Result

    val value: Any?

    companion object {
        val emptyValue = Value(Unit)
    }
}
