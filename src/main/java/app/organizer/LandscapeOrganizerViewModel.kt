package app.organizer

import androidx.lifecycle.ViewModel
import app.landscape.category.ViewItemRepository
import app.locale.LocaleManager
import app.ui.DeniedEvent
import controller.ControllerArguments
import landscape.comment.LocationParams
import landscape.organizer.LandscapeBundleFactory
import rs.core.event.FunctionSignal
import rs.core.event.ObservableValue
import rs.core.print
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.viewmodel.DialogListItem

/**
 * The landscape organizer: the categories of landscapes for one location, the pick of a landscape
 * for it, and the organizer's result for its host.
 */
class LandscapeOrganizerViewModel(private val repository: ViewItemRepository) : ViewModel() {
    /** Asks the host to open a category's full list; carries that list's arguments. */
    val stateEvents = FunctionSignal()

    /** Asks to open the landscape card of an item; carries the card's arguments. */
    val cardRequest = FunctionSignal()

    /** The add menu while its dialog shows. */
    val addMenuState = ObservableValue<DialogStateHolder?>(null)

    val categories: ObservableValue<MutableList<CategoryViewItem>?>
        get() = repository.categoryItemsState

    private var params: LocationParams? = null
    private var onResult: ((LandscapeOrganizerResult) -> Unit)? = null
    /** The host's removal of the organizer once it is done with it. */
    private var onDisposeTick: (() -> Unit)? = null

    private val locationId: String
        get() = params?.locationId ?: YoModel.locationManager.selectedLocationId

    init {
        // An item filled in (a stub's details loaded) is shown anew.
        repository.itemChanges.connectFunction<Any?> { categories.fireValueChanged() }
    }

    fun setOnResult(f: (LandscapeOrganizerResult) -> Unit) {
        onResult = f
    }

    fun setOnDisposeTick(f: () -> Unit) {
        onDisposeTick = f
    }

    fun onParamsReceived(params: LocationParams) {
        print(TAG, "onParamsReceived: locationId=${params.locationId}")
        this.params = params
        // A category reloaded in place (a stub filled in) is shown anew.
        repository.setOnCategoryStateChanged { categories.fireValueChanged() }
        repository.applyLandscapeOrganizerParams(params)
        repository.loadItems()
    }

    fun updateOrganizerParams(params: LocationParams) {
        onParamsReceived(params)
    }

    /**
     * True when the organizer that is open serves another location than the new params, so the
     * host makes a new one.
     */
    fun canReuseParams(newParams: LocationParams): Boolean {
        val current = params ?: return false
        return current.locationId != newParams.locationId || current.resolvedLocationId != newParams.resolvedLocationId
    }

    /**
     * A locked landscape opens its card, which offers the unlock; any other becomes the location's
     * landscape and ends the organizer.
     */
    fun onItemClick(item: LandscapeViewItem) {
        if (isLocked(item)) {
            openCard(item)
            return
        }
        selectLandscape(item)
    }

    /** A row is bound to [item]: an item still waiting to be loaded has its details loaded, as the category list does. */
    fun onItemBind(item: LandscapeViewItem) {
        if (item.needsLoading) {
            repository.removeItem(item)
        }
    }

    fun onLandscapeSelectedFromCard(item: LandscapeViewItem) {
        selectLandscape(item)
    }

    fun openCard(item: LandscapeViewItem) {
        val isGeoLocation = locationId == "#home" && YoModel.locationManager.isGeoLocationEnabled
        cardRequest.emit(LandscapeBundleFactory.createBundle(locationId, isGeoLocation, item))
    }

    /** Opens the full list of a category. */
    fun onMoreClick(category: CategoryViewItem) {
        val args = ControllerArguments()
        args.putString("categoryItem", category.toJsonString())
        args.putString("locationId", locationId)
        args.putBoolean("isGeoLocation", locationId == "#home" && YoModel.locationManager.isGeoLocationEnabled)
        stateEvents.emit(args)
    }

    fun onLandscapesDeletedFromCategory(items: Any?) {
        @Suppress("UNCHECKED_CAST")
        val list = (items as? List<LandscapeViewItem?>) ?: return
        val category = list.firstOrNull()?.category ?: return
        repository.onLandscapesDeleted(category, list.toMutableList())
    }

    fun onLandscapeEditedFromCategory(item: Any?) {
        val edited = item as? LandscapeViewItem ?: return
        repository.reloadCategory(edited.category)
    }

    fun onSurpriseSelected(surpriseId: Any?) {
        val result = LandscapeOrganizerResult(LandscapeOrganizerResult.RESULT_CODE_SURPRISE)
        result.surpriseId = surpriseId as String
        finish(result)
    }

    fun onLandscapeUnlocked(item: Any?) {
        val unlocked = item as? LandscapeViewItem ?: return
        val result = LandscapeOrganizerResult(LandscapeOrganizerResult.RESULT_CODE_OK)
        result.isLandscapeUnlocked = true
        result.landscapeId = unlocked.landscapeId
        finish(result)
    }

    fun onAddClick() {
        val state = DeniedEvent(true)
        state.items = arrayOf(
            DialogListItem(ADD_CAMERA, LocaleManager.getString("Take a photo")),
            DialogListItem(ADD_GALLERY, LocaleManager.getString("Open a photo"))
        )
        addMenuState.value = DialogStateHolder(state)
    }

    fun onAddItemClick(item: DialogListItem) {
        addMenuState.value = null
        val code = when (item.action) {
            ADD_CAMERA -> LandscapeOrganizerResult.RESULT_CREATE_LANDSCAPE_CAMERA
            ADD_GALLERY -> LandscapeOrganizerResult.RESULT_CREATE_LANDSCAPE_GALLERY
            else -> throw IllegalArgumentException("Unexpected add action ${item.action}")
        }
        finish(LandscapeOrganizerResult(code))
    }

    fun cancel() {
        finish(LandscapeOrganizerResult(LandscapeOrganizerResult.RESULT_CODE_CANCEL))
    }

    private fun isLocked(item: LandscapeViewItem): Boolean {
        return item.isPremium && YoModel.licenseManager.isFree && !item.unlocked
    }

    private fun selectLandscape(item: LandscapeViewItem) {
        print(TAG, "selectLandscape: ${item.landscapeId}")
        // Random shows what its tile shows: an expired random landscape gives way to the next one.
        if (item.landscapeId == "#random") YoModel.landscapeManager.randomController.seeCurrent()
        YoModel.landscapeManager.selectLandscape(locationId, item.landscapeId)
        val result = LandscapeOrganizerResult(LandscapeOrganizerResult.RESULT_CODE_OK)
        result.landscapeId = item.landscapeId
        result.selectedLandscapeId = item.landscapeId
        finish(result)
    }

    private fun finish(result: LandscapeOrganizerResult) {
        onResult?.invoke(result)
    }

    override fun onCleared() {
        stateEvents.dispose()
        cardRequest.dispose()
        repository.dispose4()
        super.onCleared()
    }

    companion object {
        private const val TAG = "LandscapeOrganizer::ViewModel"
        private const val ADD_CAMERA = 0
        private const val ADD_GALLERY = 1

        /** The organizer's params from the arguments it is opened with. */
        fun paramsFrom(args: ControllerArguments): LocationParams {
            val params = LocationParams()
            params.locationId = args.getString("locationId")
            params.resolvedLocationId = args.getString("resolvedLocationId")
            return params
        }
    }
}
