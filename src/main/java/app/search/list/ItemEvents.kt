package app.search.list

import android.view.View
import rs.core.event.Signal
import yo.location.ui.mp.search.LocationSearchItem

/**
 * Turns holder callbacks into signals that listeners subscribe to.
 */
class ItemEvents {
    val pressEvent = Signal<PressEvent>()
    val shareEvent = Signal<LocationSearchItem>()
    val infoEvent = Signal<LocationSearchItem>()
    val deleteEvent = Signal<LocationSearchItem>()
    val dismissEvent = Signal<LocationSearchItem>()

    /**
     * Removes all listeners from every signal, for example when the list goes away.
     */
    fun clearEvents() {
        shareEvent.clear()
        infoEvent.clear()
        pressEvent.clear()
        deleteEvent.clear()
        dismissEvent.clear()
    }

    fun shareItem(item: LocationSearchItem) {
        shareEvent.emit(item)
    }

    fun dismissItem(item: LocationSearchItem) {
        dismissEvent.emit(item)
    }

    fun deleteItem(item: LocationSearchItem) {
        deleteEvent.emit(item)
    }

    fun showInfo(item: LocationSearchItem) {
        infoEvent.emit(item)
    }

    fun pressItem(v: View, item: LocationSearchItem) {
        pressEvent.emit(PressEvent(v, item))
    }
}
