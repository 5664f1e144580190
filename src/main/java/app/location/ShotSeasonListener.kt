/*
 * Reacts to a landscape's season signal by detaching itself and scheduling context loading on the
 * controller with the stored callback.
 */
package app.location

import landscape2.Landscape
import rs.core.event.SimpleEventListener

class ShotSeasonListener(private val landscape: Landscape,
    private val controller: ShotsController,
    private val callback: () -> Unit) : SimpleEventListener {
    override fun onEvent() {
        // Fires only once, so detach before going on
        landscape.seasonSignal.removeListener(this)
        controller.scheduleLoadContext(callback)
    }
}
