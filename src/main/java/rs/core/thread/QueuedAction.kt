/*
 * Holds a deferred lambda with its name; a set cancelled flag makes the drain skip it.
 */
package rs.core.thread

class QueuedAction(
    val lambda: () -> Unit,
    @Suppress("unused")
    private val name: String,
) {
    var cancelled = false
}
