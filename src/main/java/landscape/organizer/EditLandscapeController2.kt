/*
 * Turns organizer actions into navigation requests for an editor screen, and handles the results
 * that come back. openEraserForLandscape emits request code 4 with a screen name and a landscape
 * ID, and remembers that ID in editedLandscapeId. openValdeRo emits code 3 with a photo URI, and
 * openGallery emits code 2. onCreateLandscapeResult and onEditLandscapeResult register the
 * affected landscape info with ItemRepository and emit result events. setOrganizerParams must run
 * before any method that reads the lateinit organizerParams, and it also sets pendingLandscapeId.
 * editedLandscapeId and galleryButtonsDiscovery survive through onSaveInstanceState and
 * onRestoreInstanceState.
 */
package landscape.organizer

import app.analytics.Analytics2
import app.locale.LocaleManager
import app.organizer.LandscapeEditorResult
import app.organizer.LandscapeViewItem
import controller.ControllerArguments
import landscape.comment.LocationParams
import navigation.ActivityResultEvent
import events.PermissionEvent
import debug.DebugFlags
import repository.ItemRepository
import rs.core.analyticsAssert
import rs.core.print
import rs.core.event.ActionSignal
import rs.core.event.FunctionSignal
import valdero.ValdeRoResult
import valdero.ValdeRoType
import xb.DialogBase
import storage.PermissionType
import xb.PermissionPolicy
import xb.StorageAccessHolder
import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class EditLandscapeController2 {
    private lateinit var organizerParams: LocationParams

    /**
     * Starts from showLabels in setOrganizerParams, turns false once a photo is picked or taken,
     * and is saved and restored with instance state.
     */
    var galleryButtonsDiscovery: Boolean = false
        private set

    /**
     * Landscape ID taken from the organizer params.
     */
    private var pendingLandscapeId: String? = null

    /**
     * Fires with no arguments after the gallery has been opened by a granted storage permission.
     */
    var permissionRequests = ActionSignal()
    var navigationRequests = FunctionSignal()
    val onGallerySelectedEvent = FunctionSignal()
    val onCameraSelectedEvent = FunctionSignal()
    val landscapeCreatedEvent = FunctionSignal()
    var landscapeEditedEvent = FunctionSignal()

    /**
     * Read from StorageAccessHolder on each access rather than cached.
     */
    val permissionChecker: PermissionPolicy
        get() = StorageAccessHolder.permissionPolicy

    fun dispose() {
        landscapeEditedEvent.clear3()
        navigationRequests.clear3()
        landscapeCreatedEvent.clear3()
        onGallerySelectedEvent.clear3()
        onCameraSelectedEvent.clear3()
        permissionRequests.clear3()
    }

    private fun openGallery() {
        val event = ActivityResultEvent(2)
        navigationRequests.emit(event)
    }

    /**
     * Does nothing when no pending ID is set; otherwise it always opens the sky editor screen.
     */
    private fun openPendingLandscape() {
        pendingLandscapeId?.let {
            openEraserForLandscape(it, ValdeRoType.SKY_EDITOR)
        }
    }

    private fun openEraserForLandscape(landscapeId: String, type: ValdeRoType) {
        print(TAG, "openEraserActivity: ${type.screenName()}, landscape=$landscapeId")
        editedLandscapeId = landscapeId
        val arguments = ControllerArguments()
        arguments.putString("EXTRA_SCREEN", type.screenName())
        val event = ActivityResultEvent(4, arguments, landscapeId)
        navigationRequests.emit(event)
    }

    fun onCreateLandscapeResult(eraserResult: ValdeRoResult) {
        print(TAG, "onCreateLandscapeResult: $eraserResult")
        // The option flag and analytics param below are set before the ID checks, so they are
        // recorded even when the result is later rejected. A null landscapeId fails checkNotNull
        // with IllegalStateException.
        if (!eraserResult.landscapeUpdated) return
        GeneralOptions.instance.isFenneRenMade = true
        Analytics2.setParam("photo_landscape_made", "true")
        val editedLandscapeId: String = checkNotNull(eraserResult.landscapeId)
        val editedLandscapeId2 = editedLandscapeId
        val editedLandscapeInfo = LandscapeInfoCollection.getOrNull(editedLandscapeId2)
        val pendingLandscapeId = pendingLandscapeId
        // Example: with pending "a", an editor result "b" that has no info counts as a new
        // landscape, and "a" is registered. A result "a" with no info is not new, so it is
        // reported (or thrown in debug) and the method returns.
        val newLandscapeCreated = (editedLandscapeInfo == null) && (pendingLandscapeId != null) && (pendingLandscapeId != editedLandscapeId2)
        if (!newLandscapeCreated && editedLandscapeInfo == null) {
            val details = "editedLandscapeId=${editedLandscapeId2}"
            if (DebugFlags.isDebug) throw RuntimeException("landscapeInfo null: $details")
            rs.core.analyticsAssert("landscapeInfo null", details)
            return
        }
        // The null branch cannot throw, because newLandscapeCreated already requires a non-null
        // pendingLandscapeId. The emitted result still carries the editor's ID.
        val landscapeToRegisterId = if (newLandscapeCreated) pendingLandscapeId ?: throw IllegalStateException("Required value was null.") else editedLandscapeId2
        val landscapeToRegister = LandscapeInfoCollection.getOrNull(landscapeToRegisterId)
        if (landscapeToRegister != null) {
            ItemRepository.register(landscapeToRegister)
        }
        landscapeCreatedEvent.emit(LandscapeEditorResult(true, editedLandscapeId2, null))
    }

    fun reopenPendingLandscape() {
        openPendingLandscape()
    }

    fun onEditLandscape(viewItem: LandscapeViewItem) {
        val pendingId = pendingLandscapeId
        // A match opens the sky editor for the pending ID, which equals this item's ID anyway.
        if ((pendingId != null) && (viewItem.landscapeId == pendingId)) {
            openPendingLandscape()
            return
        }
        openEraserForLandscape(viewItem.landscapeId, ValdeRoType.SKY_EDITOR)
    }

    fun onEditLandscapeResult(eraserResult: ValdeRoResult) {
        print(TAG, "onEditLandscapeResult: $eraserResult")
        val landscapeId = eraserResult.landscapeId ?: return
        val landscapeId2 = landscapeId
        // Built before the update check, but emitted only if the landscape was updated. The first
        // flag is true when the result concerns the pending landscape.
        val editorResult = LandscapeEditorResult(pendingLandscapeId == landscapeId2, eraserResult.landscapeId)
        if (!eraserResult.landscapeUpdated) return
        val landscapeId3 = editedLandscapeId
        // Without a remembered editedLandscapeId nothing is registered, but the event is still
        // emitted. Example: editor returns "b" after "a" was opened, so "a", the remembered ID, is
        // the one looked up and registered.
        if (landscapeId3 != null) {
            var resultLandscapeId = landscapeId2
            if (landscapeId2 != landscapeId3) {
                print(TAG, "onEditLandscapeResult: renamed to $landscapeId2")
                resultLandscapeId = landscapeId3
            }
            LandscapeInfoCollection.getOrNull(resultLandscapeId)?.let {
                ItemRepository.register(it)
            }
        }
        landscapeEditedEvent.emit(editorResult)
    }

    fun onPhotoPicked(uri: String) {
        if (organizerParams.showLabels) {
            Analytics2.logEvent("lo_discovery_photo_selected", null)
        }
        openValdeRo(uri, false, false)
        galleryButtonsDiscovery = false
    }

    fun onCameraPhotoTaken(photoFileUri: String) {
        if (organizerParams.showLabels) {
            Analytics2.logEvent("lo_discovery_camera_result", null)
        }
        // The camera path passes true for removeSource and isCameraPhoto; the gallery path passes
        // false for both.
        openValdeRo(photoFileUri, true, true)
        galleryButtonsDiscovery = false
    }

    fun createStoragePermissionRequest(): PermissionEvent {
        val request = PermissionEvent(arrayOf(PermissionType.STORAGE))

        request.listener = object : DialogBase() {
            override fun onResult(grantResults: IntArray) {
                // An empty result array, or a storage permission that is still not granted, ends
                // the callback with no navigation and no signal.
                if (grantResults.isEmpty()) return
                if (!permissionChecker.isGranted(PermissionType.STORAGE)) return
                openGallery()
                permissionRequests.emit()
            }
        }
        // required and rationale are set after the listener, on the same request object, before it
        // is returned.
        request.required = true
        request.rationale = LocaleManager.getString("A permission required to open files")

        return request
    }

    fun editLandscape(landscapeItem: LandscapeViewItem) {
        openEraserForLandscape(landscapeItem.landscapeId, ValdeRoType.OUTLINE)
    }

    fun editLandscapeProperties(landscapeViewItem: LandscapeViewItem) {
        openEraserForLandscape(landscapeViewItem.landscapeId, ValdeRoType.PROPERTIES)
    }

    fun onRestoreInstanceState(savedInstanceState: ControllerArguments) {
        print(TAG, "onRestoreInstanceState")
        editedLandscapeId = savedInstanceState.getString(EXTRA_EDITED_LANDSCAPE_ID)
        // Reads the same keys that onSaveInstanceState writes; the discovery flag defaults to
        // false when absent.
        galleryButtonsDiscovery = savedInstanceState.getBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, false)
    }

    /**
     * ID of an edited landscape.
     */
    private var editedLandscapeId: String? = null

    fun onSaveInstanceState(outState: ControllerArguments) {
        print(TAG, "onSaveInstanceState")
        val landscapeId = editedLandscapeId
        // A null ID is left out of the bundle rather than written.
        if (landscapeId != null) outState.putString(EXTRA_EDITED_LANDSCAPE_ID, landscapeId)
        outState.putBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, galleryButtonsDiscovery)
    }

    fun openValdeRo(uri: String, removeSource: Boolean, isCameraPhoto: Boolean) {
        print(TAG, "open sky eraser uri=$uri")
        if (organizerParams.showLabels) {
            Analytics2.logEvent("lo_discovery_open_photo_in_se", null)
        }

        val arguments = ControllerArguments()
        arguments.putBoolean("param_remove_source", removeSource)
        // The "discovery" flag reflects whether the organizer was opened in discovery mode.
        arguments.putBoolean("discovery", organizerParams.showLabels)
        arguments.putBoolean("extra_is_camera_photo", isCameraPhoto)
        val event = ActivityResultEvent(3, arguments, uri)
        navigationRequests.emit(event)
    }

    /**
     * Must run before onPhotoPicked, onCameraPhotoTaken or openValdeRo, which read
     * organizerParams. It also resets the discovery flag and the pending ID from the new params.
     */
    fun setOrganizerParams(params: LocationParams) {
        organizerParams = params
        galleryButtonsDiscovery = params.showLabels
        pendingLandscapeId = params.locationId
    }

    companion object {
        private const val TAG = "LandscapeOrganizer.EditLandscapeController"
        private const val EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY = "extra_gallery_and_camera_buttons_discovery"
        private const val EXTRA_EDITED_LANDSCAPE_ID = "extra_edited_landscape_id"
    }
}
