/*
 * An event listener for any payload that ignores every event it receives.
 */
package app.landscape.effects

import rs.core.event.ObjectEventListener

internal class NoOpListener : ObjectEventListener<Any?> {
    override fun onEvent(e: Any?) {
        // Intentionally empty.
    }
}
