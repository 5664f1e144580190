package yo.location.ui.mp.search

import kj.ActivityRequest
import kj.PermissionRequest
import locationmenu.MenuSettings
import navigation.ActivityResultEvent
import result.LocationResult
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import yo.lib.mp.model.YoModel

/**
 * The search screen as its host (the main screen) sees it: what the user picked, when the screen
 * is to close, and the activities and permissions the host has to open or ask for.
 */
class LocationSearchController(private val viewModel: LocationSearchViewModel) {
    /** Carries true when the screen closes with its exit animation. */
    val onClose = FunctionSignal()

    /** Carries the LocationSearchResult of the picked location. */
    val onResult = FunctionSignal()

    /** Carries a kj.PermissionRequest for the location permissions. */
    val onPermissionRequest = FunctionSignal()

    /** Carries a kj.ActivityRequest. */
    val onOpenActivity = FunctionSignal()

    /** Carries a kj.ToastMessage. */
    val onMessage = FunctionSignal()
    val onOpen = ActionSignal()
    val onClosed = ActionSignal()

    init {
        viewModel.locationSelectEvent.connectFunction<MenuSettings> { onLocationSelected(it) }
        viewModel.requestEvent.connectFunction<ActivityResultEvent> { onOpenActivity.emit(ActivityRequest(it.requestCode, it.arguments.values)) }
        viewModel.permissionRequestEvent.connectFunction<PermissionRequest> { onPermissionRequest.emit(it) }
        // Back or an outside touch with nothing typed stops the search; outside the picker the
        // host removes the screen.
        viewModel.onStop.connectFunction<Any?> {
            if (!viewModel.isPickerMode) {
                onClose.emit(true)
            }
        }
    }

    fun isInitialHomeSearch(): Boolean {
        return viewModel.isInitialHomeSearch
    }

    private fun onLocationSelected(e: MenuSettings) {
        if (viewModel.isPickerMode) {
            return
        }
        val locationId = if (e.enabled) "#home" else e.label
        // A picked suggestion's info is usually not loaded yet: findLocationName answers null then
        val resolved = locationId != null && YoModel.locationManager.findLocationName(locationId) != null
        onResult.emit(LocationSearchResult(locationId, resolved))
    }

    /** The host has taken the result: the search closes. */
    fun onResultHandled(result: LocationSearchResult) {
        onClose.emit(true)
    }

    /** Back from the system location settings: the current location is tried again if now on. */
    fun onLocationSettingsResult() {
        if (YoModel.locationManager.isGeoLocationAvailable) {
            viewModel.requestCurrentLocation()
        }
    }

    /** A renamed location or a changed home shows in the list at once. */
    fun onLocationPropertiesResult(result: LocationResult) {
        if (result.locationChanged || result.locationRenamed) {
            viewModel.initState()
        }
    }

    /** The recognized speech is typed into the search. */
    fun onSpeechResult(text: String) {
        viewModel.editorText.emit(text)
        viewModel.filterItems(text)
    }
}
