/*
 * Shows the display name of the selected location in an inspector text field and refreshes it when
 * the location manager raises a geo event. The field is created on first access with the
 * inspector's font style. createView subscribes the listener and onDetach unsubscribes it.
 */
package app.info

import app.location2.LocationCache
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import app.text.TextFieldFactory

class LocationTextItem : InspectorPart() {

    private val textLazy = lazy {
        TextFieldFactory.createTextFieldWithDefaultManager(inspector.fontStyle).apply {
            alignment = 0
        }
    }
    private val text get() = textLazy.value

    private fun applyColors() {
        text.multColor = inspector.getTextColor()
        text.alpha = inspector.getTextAlpha()
    }

    override fun createView() {
        inspector.momentModel.location.locationManager.geoEvent.add(locationListener)
    }

    override fun onDetach() {
        inspector.momentModel.location.locationManager.geoEvent.remove(locationListener)
    }

    override fun getView(): DisplayObject {
        return text
    }

    override fun onStyleChanged() {
        applyColors()
    }

    override fun updateValues() {
        val manager = inspector.momentModel.location.locationManager
        // The selected id is resolved first; the cache lookup then throws when it holds no info
        // for the resulting id.
        val locationId = manager.resolveId(manager.selectedLocationId)
        val info = LocationCache.findInfo(locationId) ?: throw RuntimeException("info missing for locationId=$locationId")
        val name = info.displayName
        text.text = name
        applyColors()
    }

    private val locationListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The refresh runs later on the inspector's thread controller. The inspector is
            // invalidated before the text and colors are rewritten.
            inspector.threadController.post {
                inspector.invalidate()
                updateValues()
            }
        }
    }
}
