/*
 * Groups the search list's signals. Rows call the helper methods, and each helper emits the
 * LocationSearchItem on its signal; a press emits a PressEvent that also holds the view. Listeners
 * subscribe to the public signals directly.
 */
package app.search.list

import android.view.View
import rs.core.event.FunctionSignal
import yo.location.ui.mp.search.LocationSearchItem

class ItemEvents {
    val pressEvent = FunctionSignal()
    val shareEvent = FunctionSignal()
    val infoEvent = FunctionSignal()
    val deleteEvent = FunctionSignal()
    val dismissEvent = FunctionSignal()

    /** The rows the list zooms to and whose drag starts or ends (each carries its item). */
    val onItemZoom = FunctionSignal()
    val onItemMoveStarted = FunctionSignal()
    val onItemMoveEnded = FunctionSignal()

    /**
     * Drops the listeners of all eight signals.
     */
    fun clearEvents() {
        shareEvent.clear()
        infoEvent.clear()
        pressEvent.clear()
        deleteEvent.clear()
        dismissEvent.clear()
        onItemZoom.clear()
        onItemMoveStarted.clear()
        onItemMoveEnded.clear()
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

    /**
     * Wraps the tapped view with the item so press listeners get both.
     */
    fun pressItem(v: View, item: LocationSearchItem) {
        pressEvent.emit(PressEvent(v, item))
    }
}
