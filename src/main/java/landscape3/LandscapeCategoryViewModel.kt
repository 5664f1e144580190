/*
 * Backs one landscape category screen: it shows the category's items and routes clicks,
 * action-mode actions and activity results. startWithArgs must run first, because it sets the
 * lateinit args and categoryViewItem and wires the ActionModeController, EditLandscapeController2
 * and ViewItemRepository signals to this model. Item lists arrive from the repository via
 * onItemsUpdated, which refills the shared items list and publishes it on itemsProperty. Selection
 * changes are sent on itemStateEvent by index. Navigation is emitted on requestEvent, and the
 * returned results come back through onResult keyed by request code. releaseListeners, also run by
 * onDispose, undoes the wiring.
 */
package landscape3

import activity.ActivityResultData
import navigation.ActivityResultEvent
import app.ui.DeniedEvent
import app.landscape.category.ViewItemRepository
import yo.core.location.LocationManager
import app.organizer.ActionModeState
import app.organizer.CategoryViewItem
import app.organizer.LandscapeCategoryState
import app.organizer.LandscapeEditorResult
import app.organizer.LandscapeSelectionItem
import app.organizer.LandscapeViewItem
import landscape.comment.LocationParams
import landscape.organizer.ActionModeController
import landscape.organizer.EditLandscapeController2
import landscape.organizer.LandscapeBundleFactory
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ListenerFactory
import rs.core.event.ObservableValue
import rs.core.print
import rs.lib.mp.ui.ScopedViewModel
import controller.ControllerArguments
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeCategoryViewModel : ScopedViewModel() {
	@JvmField
	val momentEvent = FunctionSignal()
	@JvmField
	val requestEvent = FunctionSignal()
	@JvmField
	val itemSelectedEvent = FunctionSignal()
	@JvmField
	val itemsEvent = FunctionSignal()
	@JvmField
	val editedItemEvent = FunctionSignal()
	@JvmField
	val stateEvent = FunctionSignal()
	@JvmField
	val itemStateEvent = FunctionSignal()
	@JvmField
	val surpriseEvent = FunctionSignal()
	@JvmField
	val unlockedEvent = FunctionSignal()
	val loadingFlag = ObservableValue(false)
	val itemsProperty = ObservableValue<List<LandscapeViewItem>?>(null)

	lateinit var categoryViewItem: CategoryViewItem
	private lateinit var args: ControllerArguments
	/**
	 * Cached at construction so checkLicenseChanged can detect a licence switch that happened
	 * while another screen was open.
	 */
	private var licenseFree = YoModel.licenseManager.isFree
	
	private val locationManager: LocationManager
		get() = YoModel.locationManager
	private val categoryModel = ViewItemRepository("LandscapeCategory")
	/**
	 * Mutable backing list; itemsProperty is set to this same instance, and selection flags are
	 * changed on its elements in place.
	 */
	private val items: MutableList<LandscapeViewItem> = ArrayList()
	/**
	 * Lazy and taken from categoryViewItem.title, so it must not be read before startWithArgs
	 * assigns categoryViewItem; the first read is the log call there.
	 */
	val categoryName: String by lazy {
		resolveCategoryName()
	}

	private val presenter = ActionModeController()
	private val commands = EditLandscapeController2()
	private val locationListener: (Event) -> Unit = { event -> onLocationChanged(this, event) }

    val isSelectionEnabled: Boolean
        get() = false

    val locationId: String
        get() = checkNotNull(args.getString("locationId"))

    val isGeoLocation: Boolean
        get() = args.getBoolean("isGeoLocation")

    private fun convertStatus(status: Int): Int {
		// Only code 1 is mapped (to 2); any other code throws, so adjustRequest fails on any share
		// request that does not use code 1.
		return when (status) {
			1 -> 2
			else -> throw Error("Unexpected code $status")
		}
    }

	fun onMenuAction(id: Int) {
		presenter.onMenuAction(id)
	}

	/** An action of the action mode's menu, by its id. */
	fun notifyItemAt(id: Int) {
		onMenuAction(id)
	}

	/** Starts the category on the screen's arguments (see startWithArgs). */
	fun initialize(args: ControllerArguments) {
		startWithArgs(args)
	}

	private fun onCategoryUpdated(categoryState: LandscapeCategoryState) {
		print("LandscapeOrganizer::CategoryItemsViewModel", "onCategoryUpdated:")
		// An expanded category is not re-read here; otherwise the repository's current list is
		// required to be non-null.
		if (categoryState.expanded) {
			return
		}
		onItemsUpdated(checkNotNull(categoryModel.categoryItems.value))
	}

	private fun onItemsUpdated(items: List<CategoryViewItem>) {
		print("LandscapeOrganizer::CategoryItemsViewModel", "onItemsUpdated: count=${items.size}")
		// An empty list only ends the loading state and keeps the items already shown.
		if (items.isEmpty()) {
			loadingFlag.value = false
			return
		}

		val item = items.find { item -> item.categoryId == this.categoryViewItem.categoryId }
		// A missing category is ignored once the showcase is ready; before that, the checkNotNull
		// below throws.
		if (item == null && categoryModel.isShowcaseReady()) return

		checkNotNull(item)

		if (item.isStub) {
			return
		}

		// Skips republishing when the category's items equal what is already shown, so the view
		// does not redraw for unchanged data.
		if (itemsProperty.value == item.items) {
			return
		}

		item.items = item.items

		loadingFlag.value = false

		categoryViewItem = item

        this.items.clear()
		this.items.addAll(this.categoryViewItem.items)
        itemsProperty.value = this.items
	}

	fun onResult(e: ActivityResultData) {
		// Code 1 comes from onItemClick, and code 2 is what adjustRequest gives share requests, so
		// a share result only resets the delete state.
		when (e.requestCode) {
			1 -> handleResult(e)
			2 -> onCancel()
			3 -> commands.onCreateLandscapeResult(valdeRoResult(e))
			4 -> commands.onEditLandscapeResult(valdeRoResult(e))
			else -> throw Error("Unknown request code ${e.requestCode}")
		}
	}

	private fun handleResult(e: ActivityResultData) {
		// Checked before any early return, so a licence change reloads the list even when the
		// result carries no item.
		val isChanged = checkLicenseChanged()
		if (isChanged) {
			resetItems()
		}
		if (e.code == 11) {
			return
		}
		val string = e.args.getString("item") ?: return
		val item = LandscapeViewItem.fromJson(string)
		// Codes 11 and 12 end without selecting; code 12 exits only after the item JSON has been
		// parsed.
		if (e.code == 12) {
			return
		}
		if (e.code == 14) {
			val surpriseId = checkNotNull(e.args.getString("surprise_id"))
			surpriseEvent.emit(surpriseId)
			return
		}
		// Priority after the code checks: surprise, then unlock, then plain selection.
		if (e.args.getBoolean("landscape_unlocked", false)) {
			unlockedEvent.emit(item)
			return
		}
		selectItem(item)
		itemSelectedEvent.emit(item)
	}

	private fun checkLicenseChanged(): Boolean {
		val licenseFree = this.licenseFree
		val isFree = YoModel.licenseManager.isFree
		// Example: cached free=true, now false, so the cache becomes false and true is returned,
		// which makes handleResult reload the items.
		val isChanged = licenseFree != isFree
		if (isChanged) {
			this.licenseFree = YoModel.licenseManager.isFree
		}
		return isChanged
	}

	private fun resetItems() {
		// The empty list is published first so the view drops old items while the reload runs.
		itemsProperty.value = listOf()
		loadItems()
	}

	private fun loadItems() {
		print("LandscapeOrganizer::CategoryItemsViewModel", "loadItems")
		// Cleared again by onItemsUpdated when the repository delivers, or by the presenter's
		// deletingState.
		loadingFlag.value = true
		categoryModel.loadItems()
	}

	fun onItemSelected(item: LandscapeViewItem) {
		if (item.needsLoading) {
			categoryModel.removeItem(item)
		}
	}

    fun onItemClick(index: Int, item: LandscapeViewItem) {
		print("LandscapeOrganizer::CategoryItemsViewModel", "onItemClick: $item")
		// Items still loading ignore clicks; during action mode a click toggles selection instead
		// of opening the landscape.
		if (item.needsLoading) {
			return
		}
		val actionModeState = presenter.actionModeState.value
		if (actionModeState.started) {
			presenter.toggleItemSelection(index, item)
			return
		}
		// Request code 1, so the result is handled by handleResult.
		val e = ActivityResultEvent(1, LandscapeBundleFactory.create(locationId, isGeoLocation, item))
        requestEvent.emit(e)
    }

	fun onItemLongClick(index: Int, viewItem: LandscapeViewItem): Boolean {
		val actionModeState = presenter.actionModeState.value
		if (viewItem.supportsActionMode && !actionModeState.started) {
			// The presenter is given a one-entry map holding only this category before the mode
			// starts.
			val records = mapOf(categoryViewItem.categoryId to categoryViewItem)
			presenter.setCategoryViewItemMap(records)
			presenter.startActionMode(index, viewItem)
			// True tells the caller the long click was consumed.
			return true
		}
		return false
	}

	fun onCancel() {
		presenter.resetDeleteState()
	}

	fun startWithArgs(args: ControllerArguments) {
		this.args = args
        // Missing category arguments fall back to "[]".
        this.categoryViewItem = CategoryViewItem.fromJson(args.getString("categoryItem", "[]"))
		print("LandscapeOrganizer::CategoryItemsViewModel", "startWithArgs: $categoryName")
		// The same observer is attached to the presenter's updates and the repository's changes,
		// so both reach updateItemState.
		val itemsObserver = ListenerFactory.fromLambda {
			state: LandscapeSelectionItem ->
			handleStateChange(this, state)
		}
		presenter.itemUpdates.addListenerNow(itemsObserver)
		categoryModel.itemChanges.addListenerNow(itemsObserver)
		val organizerParams = LocationParams()
		categoryModel.applyLandscapeOrganizerParams(organizerParams)
		categoryModel.categoryItems.connectFunction<List<CategoryViewItem>?> {
			onItemsLoaded(this, it)
		}
		categoryModel.setOnCategoryStateChanged {
			onCategoryEvent(this, it)
		}
		val fn = ListenerFactory.fromLambda { state: ActionModeState ->
			emitItemState(this, state)
		}
		presenter.actionModeState.addListenerNow(fn)
		presenter.deletingState.connectFunction<Boolean> {
			setLoading(this, it)
		}
		presenter.shareRequest.connectFunction<ActivityResultEvent> {
			adjustRequest(this, it)
		}
		presenter.deleteConfirmState.connectFunction<DeniedEvent> {
			emitMomentEvent(this, it)
		}
		presenter.deletedItems.connectFunction<List<LandscapeViewItem>> {
			emitItems(this, it)
		}
		presenter.setOnDeleteItemCallback {
			filterItem(this, it)
		}
		commands.navigationRequests.connectFunction<ActivityResultEvent> {
			emitRequest(this, it)
		}
		commands.landscapeEditedEvent.connectFunction<LandscapeEditorResult> {
			onLandscapeEditEvent(this, it)
		}
		// Without preloaded items, the repository is asked to load them, and they arrive through
		// categoryItems; otherwise the passed items are shown at once.
		if (categoryViewItem.items.isEmpty()) {
            loadItems()
		} else {
			print("LandscapeOrganizer::CategoryItemsViewModel", "onItemsUpdated: count=${categoryViewItem.items.size}")
			loadingFlag.value = false
			for (item in categoryViewItem.items) {
				// Items that have no info take it from LandscapeInfoCollection when it knows the
				// landscape; unknown ones are left without info.
				if (item.info != null) {
					continue
				}
				val landscapeInfo = LandscapeInfoCollection.getOrNull(item.landscapeId)
				if (landscapeInfo == null) {
					continue
				}
				item.info = landscapeInfo
			}
			items.addAll(categoryViewItem.items)
			itemsProperty.value = items
		}
		// Connected last and removed in releaseListeners, so the location manager stops calling
		// this model after disposal.
		locationManager.geoEvent.connectFunction(locationListener)
	}

	private fun resolveCategoryName(): String {
		return checkNotNull(categoryViewItem.title)
	}

	private fun selectItem(item: LandscapeViewItem) {
		// The previous selection is cleared and announced first, so the view can redraw both the
		// old row and the new one.
		this.clearSelection()
		val index = items.indexOfFirst { it.landscapeId == item.landscapeId }
		items[index].isSelected = true
		itemStateEvent.emit(LandscapeSelectionItem.create(index, items[index]))
	}

	private fun clearSelection() {
		val index = items.indexOfFirst { it.isSelected }
		if (index != -1) {
			items[index].isSelected = false
			itemStateEvent.emit(LandscapeSelectionItem.create(index, items[index]))
		}
	}

	private fun updateItemState(e: LandscapeSelectionItem) {
		// Events for other categories are ignored; the element at the index is replaced only for
		// selected events.
		if (e.category != categoryViewItem.categoryId) {
			return
		}
		if (e.selected) {
			items[e.index] = e.item
		}
		// Writes the shared list back into the category item, so later reads of categoryViewItem
		// see the same elements.
		categoryViewItem.items = items
		itemStateEvent.emit(e)
	}

	fun onStart() {
		presenter.confirmDelete()
	}

	fun onStop() {
		presenter.clearSelection()
	}

	fun releaseListeners() {
		commands.dispose()
		categoryModel.dispose4()
		presenter.dispose()
		itemSelectedEvent.clear3()
		itemsEvent.clear3()
		stateEvent.clear3()
		itemStateEvent.clear3()
		loadingFlag.clear3()
		itemsProperty.clear3()
		surpriseEvent.clear3()
		unlockedEvent.clear3()
		requestEvent.clear3()
		momentEvent.clear3()
		editedItemEvent.clear3()
		locationManager.geoEvent.disconnectFunction(locationListener)
	}

	override fun onDispose() {
		releaseListeners()
	}

	/**
	 * The private helpers below take the model explicitly and forward each signal to the matching
	 * instance member or event.
	 */
	companion object {
		private const val TAG = "LandscapeOrganizer::CategoryItemsViewModel"

		private fun handleStateChange(model: LandscapeCategoryViewModel, state: LandscapeSelectionItem) {
			model.updateItemState(state)
		}

		private fun emitItems(model: LandscapeCategoryViewModel, list: List<LandscapeViewItem>) {
			model.itemsEvent.emit(list)
		}

		private fun filterItem(model: LandscapeCategoryViewModel, item: LandscapeViewItem): Boolean {
			// The presenter's delete callback is answered with the repository's addItem result.
			return model.categoryModel.addItem(item)
		}

		private fun emitRequest(model: LandscapeCategoryViewModel, event: ActivityResultEvent) {
			model.requestEvent.emit(event)
		}

		private fun onLandscapeEditEvent(model: LandscapeCategoryViewModel, event: LandscapeEditorResult) {
			model.onLandscapeEditResult(event.landscapeId)
		}

		private fun onItemsLoaded(model: LandscapeCategoryViewModel, list: List<CategoryViewItem>?) {
			model.onItemsUpdated(checkNotNull(list))
		}

		private fun onCategoryEvent(model: LandscapeCategoryViewModel, state: LandscapeCategoryState) {
			model.onCategoryUpdated(state)
		}

		private fun emitItemState(model: LandscapeCategoryViewModel, state: ActionModeState) {
			model.stateEvent.emit(state)
		}

		private fun setLoading(model: LandscapeCategoryViewModel, z: Boolean) {
			model.loadingFlag.value = z
		}

		private fun adjustRequest(model: LandscapeCategoryViewModel, event: ActivityResultEvent) {
			val copy = ActivityResultEvent(model.convertStatus(event.requestCode), event.arguments, event.uri)
			model.requestEvent.emit(copy)
		}

		private fun emitMomentEvent(model: LandscapeCategoryViewModel, event: DeniedEvent) {
			model.momentEvent.emit(event)
		}

		private fun onLocationChanged(model: LandscapeCategoryViewModel, event: Event) {
			// The landscape bound to the newly selected location is compared with the current
			// selection, so an unchanged match does nothing.
			val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(model.locationManager.selectedLocationId)
			val previousItem = model.items.find { it.isSelected }
			if (previousItem?.landscapeId == landscapeId) {
				return
			}
			val item = model.items.find { it.landscapeId == landscapeId }
			if (item != null) {
				print(TAG, "onLocationManagerChange: item=$item")
				model.selectItem(item)
			} else {
				// A location whose landscape is not in this category clears the selection instead.
				model.clearSelection()
			}
		}

		private fun applyLandscapeEdit(
			s: String,
			model: LandscapeCategoryViewModel,
			list: List<LandscapeViewItem>?
		) {
			if (list == null) return
			// Emits the edited landscape only when it is present in the delivered list.
			list.find { it.landscapeId == s }
				?.let {
					model.editedItemEvent.emit(it)
				}
		}
	}

	private fun onLandscapeEditResult(s: String?) {
		print("LandscapeOrganizer::CategoryItemsViewModel", "onLandscapeEditResult $s")
        if (s == null) {
			return
        }
        loadingFlag.value = true
		// Registered before loadItems, so the reloaded list can be searched for the edited
		// landscape.
		itemsProperty.addFunctionDeferred {
			list ->
				applyLandscapeEdit(s, this, list as List<LandscapeViewItem>?)
		}
		loadItems()
	}
}

/** The string argument [key], or [default] when the arguments hold none. */
private fun ControllerArguments.getString(key: String, default: String): String = getString(key) ?: default

/** The landscape editor's result, as ShareController.parseResult reads it from the returned intent. */
private fun valdeRoResult(e: ActivityResultData) = valdero.ValdeRoResult(e.args.getBoolean("param_new_landscape"), e.args.getBoolean("param_landscape_updated"), e.data)
