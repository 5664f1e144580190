/*
 * A listener that accepts any event and does nothing with it.
 */
package app.forecast

import rs.core.event.ObjectEventListener

class NoOpListener internal constructor(
) : ObjectEventListener<Any?> {
    override fun onEvent(value: Any?) {
    }
}
