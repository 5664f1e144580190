/*
 * Forwards each event, ignoring its payload, to the controller's landscape wait with the stored
 * callback.
 */
package app.location

import rs.core.event.ObjectEventListener

class ShotLandscapeListener(private val controller: ShotsController, private val callback: () -> Unit) : ObjectEventListener<Any?> {
    override fun onEvent(o: Any?) {
        controller.scheduleWaitForLandscape(callback)
    }
}
