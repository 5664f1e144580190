/*
 * Event listener that accepts any non-null value and does nothing with it.
 */
package app.debug

import rs.core.event.ObjectEventListener

class NoOpEventListener : ObjectEventListener<Any> {
    override fun onEvent(value: Any) {
        // nothing to do
    }
}
