/*
 * Runs the location search screen, wiring a LocationSearchView to a LocationSearchViewModel in
 * both directions. bindSearchView sends view events (typing, taps, swipes, drags, menu presses) to
 * the view model, and observeViewModel pushes the view model's signals (item list changes, state,
 * hints, keyboard requests) back into the view. Both run from onViewCreated and need the view
 * inflated in createView first, because searchView is looked up from rootView on every access.
 * Keyboard visibility, the current orientation and the single pending delete snackbar are held as
 * fields shared across these paths. The companion builds argument bundles for the normal and
 * picker modes and reads a location result bundle.
 */
package yo.location.ui.mp.search

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper

import com.google.android.material.snackbar.Snackbar

import app.ui.AnimationHelper
import app.device.info.DeviceUtils
import device.DeviceInfo
import navigation.ActivityResultEvent
import app.activity.BaseFragment
import app.locale.LocaleManager
import yo.core.location.LocationManager
import locationmenu.LocationMenuController
import locationmenu.LocationMenuItem
import app.analytics.Logger
import permission.LocationPermissionPolicyValidator
import result.LocationResult
import rs.core.event.ActionSignal
import rs.core.event.ListenerFactory
import rs.core.p
import yo.app.R
import app.search.list.PressEvent
import app.search.list.SwipeCallback
import xb.StorageAccessHolder
import app.util.IntentUtils
import util.copyMapToBundle
import util.dpToPx
import util.isAvailable
import util.requireString
import util.toMap

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.location.ui.mp.search.view.LocationSearchView

/**
 * isRestorable returns false. The view model and the controller are created along with each
 * fragment instance, and the controller is given that same view model.
 */
class LocationSearchFragment : BaseFragment() {
    private lateinit var rootView: View
    /**
     * Last known keyboard state: updated from searchView.keyboardShown, written to UiOptions when
     * the view model stops, and read back from UiOptions in onViewCreated.
     */
    private var keyboardVisible = false
    /**
     * Reused buffer. onTouch fills it with getGlobalVisibleRect before isOutside reads its bottom,
     * so isOutside only sees correct bounds when called from onTouch.
     */
    private val visibleRect = Rect()
    /**
     * Starts at 0 (ORIENTATION_UNDEFINED). Until onTouch or onConfigurationChanged stores a real
     * value, the first configuration change on a phone always counts as an orientation change.
     */
    private var orientation: Int = 0
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var swipeCallback: SwipeCallback
    /**
     * Never reassigned in this class; the controller below is built around this same instance.
     */
    var viewModel = LocationSearchViewModel()
        private set
    private var snackbar: Snackbar? = null
    private val deleteHelper = LocationMenuController()
    private val controller = LocationSearchController(viewModel)

    /**
     * Emitted when a phone returns to portrait; its listeners are removed in onDestroyView.
     */
    @JvmField
    val onRestartRequest = ActionSignal()

    /**
     * Arguments are not read here. Soft keyboard awareness is on only from API 30 (R).
     */
    init {
        logTag = "LocationSearchFragment"
        viewModel.setAdsEnabled(true)
        viewModel.isSoftKeyboardAware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    /**
     * Always returns the same controller. Its onOpen is emitted at the end of onViewCreated and
     * its onClosed in onDestroyView.
     */
    fun getController(): LocationSearchController {
        return controller
    }

    /**
     * 0 when there are no arguments or the key is absent; createView then falls back to the
     * default layout. Only newPickerInstance sets this value.
     */
    private val customLayout: Int
        get() = arguments?.getInt(CUSTOM_LAYOUT) ?: 0

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    /**
     * Found again on every access, so it only works once createView has assigned rootView.
     */
    private val searchView: LocationSearchView
        get() = rootView.findViewById<LocationSearchView>(R.id.location_search_view)

    private val contentView: View
        get() = rootView.findViewById<View>(R.id.location_search_content)

    /**
     * This flag and the two below are false when arguments are missing.
     */
    private val isInitialHomeSearch: Boolean
        get() = arguments?.getBoolean(INITIAL_HOME_SEARCH) ?: false

    private val isPersonalAdsEnabled: Boolean
        get() = arguments?.getBoolean(PERSONAL_ADS_ENABLED) ?: false

    private val isPickerMode: Boolean
        get() = arguments?.getBoolean(IS_PICKER_MODE) ?: false

    /**
     * Only forwards the index to searchView.updateItem.
     */
    private fun scrollToItem(index: Int) {
        searchView.updateItem(index)
    }

    /**
     * Only portrait triggers a restart; any other orientation is ignored here.
     */
    private fun onOrientationChanged(newOrientation: Int) {
        when (newOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                p(logTag, "onOrientationChangedTo: $newOrientation reopening search")
                onRestartRequest.emit()
            }
        }
    }

    /**
     * Reached through the view model's delete listener. It drops the row from the view at once and
     * offers Undo through a snackbar.
     */
    private fun showDeleteSnackbar(
        position: Int,
        item: LocationSearchItem,
    ) {
        val wasSnackbarVisible = snackbar != null

        // Only one snackbar is tracked, so any earlier one is dismissed before the new one is
        // built.
        snackbar?.dismiss()
        snackbar = null

        Logger.log(logTag, "showSnackbar: ${item.id}, previous visible ${wasSnackbarVisible}")

        searchView.removeItem(position)

        // hideKeyboard can report false through keyboardShown, which would overwrite
        // keyboardVisible. Writing back the earlier value keeps the stored keyboard state as it
        // was before the snackbar.
        val wasKeyboardVisible = searchView.keyboardShown.value
        searchView.hideKeyboard(true)
        keyboardVisible = wasKeyboardVisible

        val snackbarCallback: Snackbar.Callback =
            object : Snackbar.Callback() {
                private var undoPressed = false

                override fun onDismissed(
                    snackbar: Snackbar?,
                    event: Int,
                ) {
                    // DISMISS_EVENT_ACTION is the event reported when the Undo action was tapped.
                    val eventCancelled = event == DISMISS_EVENT_ACTION
                    Logger.log(logTag, "showSnackbar: dismiss for ${item.id}, cancelled ${eventCancelled}, event=$event")

                    // Clearing the field on every dismissal stops onStop from dismissing a bar
                    // that is already gone.
                    this@LocationSearchFragment.snackbar = null

                    if (eventCancelled) {
                        return
                    }

                    if (undoPressed) {
                        return
                    }

                    undoPressed = true
                }

                override fun onShown(sb: Snackbar) {
                    Logger.log(logTag, "showSnackbar: shown ${item.id}")
                    // Inside this callback, snackbar refers to the fragment's field, which is set
                    // again to the bar that was shown.
                    snackbar = sb
                }
            }

        val s = Snackbar.make(searchView, LocaleManager.getString("Delete"), Snackbar.LENGTH_SHORT)
        // Undo passes the original position and item back to viewModel.restoreLocation; the view
        // is not changed directly here.
        s.setAction(LocaleManager.getString("Undo")) {
            viewModel.restoreLocation(position, item)
        }
        s.addCallback(snackbarCallback)
        s.show()

        // Stored right away, not only in onShown, so a second delete before the bar appears still
        // dismisses it.
        snackbar = s
    }

    /**
     * Set on rootView. It consumes an ACTION_DOWN counted as outside the search view and tells the
     * view model through onOutsideTouch.
     */
    private val touchListener: View.OnTouchListener =
        object : View.OnTouchListener {
            // Below Q, any touch under the search view's visible bottom counts as outside.
            // Otherwise the touch must also be at least 48dp from both screen edges. For example,
            // on a 1080px wide screen at density 3 the margin is 144px, so a tap at x=100 below
            // the view is not outside but one at x=500 is.
            private fun isOutside(ev: MotionEvent): Boolean {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ev.rawY > visibleRect.bottom) {
                    return true
                }
                val leftRightPaddingInPx: Int =
                    dpToPx(
                        activity,
                        48,
                    )
                val screenSize = DeviceUtils.getRealScreenSize(checkNotNull(activity))
                val isLeftRightPaddingTouched: Boolean =
                    ev.rawX < leftRightPaddingInPx ||
                        ev.rawX > screenSize.x - leftRightPaddingInPx
                return ev.rawY > visibleRect.bottom && !isLeftRightPaddingTouched
            }

            override fun onTouch(
                v: View,
                event: MotionEvent,
            ): Boolean {
                // Only ACTION_DOWN is handled. If the search view has no visible area,
                // getGlobalVisibleRect returns false and the touch is not consumed.
                if (!searchView.getGlobalVisibleRect(visibleRect) || event.action != MotionEvent.ACTION_DOWN) {
                    return false
                }
                // The orientation field is refreshed here too, which changes what
                // onConfigurationChanged compares against.
                orientation = resources.configuration.orientation
                val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
                // && binds tighter than ||. On a tablet in landscape, or when
                // DeviceInfo.isPortraitActive, any down on the root counts as outside wherever it
                // lands.
                if (isOutside(event) ||
                    DeviceInfo.isTablet && isLandscape ||
                    DeviceInfo.isPortraitActive
                ) {
                    viewModel.onOutsideTouch()
                    return true
                }
                return false
            }
        }

    private fun openLocationDialog() {
        val activity = requireActivity()
        BackPressHandler(this, activity).showDialog()
    }

    private fun handleResult(event: ActivityResultEvent) {
        // Any other code is ignored.
        if (event.code == 11) {
            DeviceUtils.openLocationSettings(requireActivity())
        }
    }

    /**
     * Runs once per created view. The isAttached check keeps the view model from being attached
     * twice to the same view.
     */
    private fun bindSearchView() {
        searchView.setPersonalizedAdsEnabled(isPersonalAdsEnabled)
        if (!searchView.isAttached) {
            searchView.attach(viewModel)
        }
        searchView.keyboardShown.connectFunction<Boolean> {
            keyboardVisible = it
        }
        searchView.backEvent.connectAction {
            viewModel.back()
        }
        searchView.queryText.connectFunction<String> {
            viewModel.filterItems(it)
        }
        searchView.clearEvent.connectAction {
            viewModel.sendNoReplyRequest()
        }
        searchView.voiceEvent.connectAction {
            viewModel.listenForVoiceInput()
        }
        // Checked once at bind time, and it drives setVoiceEnabled further down.
        val isVoiceRecognitionAvailable = IntentUtils.isSpeechRecognitionAvailable(requireContext())
        searchView.searchViewItemCallback.infoEvent.connectFunction<Any?> {
            viewModel.startPress(it as LocationSearchItem)
        }
        // Menu items come back asynchronously; the menu opens at the pressed view once they
        // arrive. onItemMenuRequested is called right after the request, not inside the once
        // callback.
        searchView.searchViewItemCallback.pressEvent.connectFunction<PressEvent> { event ->
            viewModel.requestMenuItems().once<List<LocationMenuItem>> { items ->
                val activity = requireActivity()
                deleteHelper.resetSignal()
                deleteHelper.getMenuEvents().addActionDeferred {
                    // Looks up the item's current index, since the list may have changed after the
                    // press. indexOf gives -1 when the item is gone, and the update is skipped.
                    val index = viewModel.items.value.indexOf(event.item)
                    if (index >= 0) {
                        searchView.updateItem(index)
                    }
                }
                deleteHelper.showMenu(activity, event.view, items)
                // A new listener is added each time the menu opens; deleteHelper.resetSignal above
                // clears those of earlier menus.
                deleteHelper.dismissSignal.add(
                    ListenerFactory.fromLambda { action: Int ->
                        viewModel.onMenuAction(action, event.item as LocationSearchItem)
                    },
                )
            }
            viewModel.onItemMenuRequested(event.item as LocationSearchItem)
        }
        searchView.searchViewItemCallback.onItemZoom.connectFunction<Any?> {
            viewModel.zoom(it)
        }
        searchView.searchViewItemCallback.onItemMoveStarted.connectFunction<Any?> {
            viewModel.onMoveStarted(it)
        }
        searchView.searchViewItemCallback.onItemMoveEnded.connectFunction<Any?> {
            viewModel.onMoveEnded(it)
        }
        searchView.retryEvent.connectAction {
            viewModel.retrySearch()
        }
        searchView.setVoiceEnabled(isVoiceRecognitionAvailable)

        // A new SwipeCallback and ItemTouchHelper are made on each bind and attached to the view
        // at the end of this method.
        swipeCallback = SwipeCallback()
        itemTouchHelper = ItemTouchHelper(swipeCallback)
        swipeCallback.apply {
            setOnMoveListener { fromPosition, toPosition ->
                val from = viewModel.getItemByIndex(fromPosition)
                val to = viewModel.getItemByIndex(toPosition)
                viewModel.moveItem(from, to)
            }
            setOnSwipeListener { position ->
                val list = viewModel.items.value
                Logger.log(logTag, "onItemSwipe: list items=${viewModel.items.value}")
                // When the swiped position is past the end of the list, the state ordinal and both
                // item counts are written to crashlog.Logger before swipeItem is called.
                if (position > list.size - 1) {
                    val extra = crashlog.Logger
                    extra.putInt("searchState", viewModel.state.value.ordinal)
                    extra.putInt("searchViewItemsCount", searchView.getItemCount())
                    extra.putInt("listItemCount", viewModel.items.value.size)
                }
                viewModel.swipeItem(position)
            }
        }

        searchView.attachItemTouchHelper(itemTouchHelper)
    }

    /**
     * The view model to view direction. The full list replaces the shown items, while insertItem,
     * removeItem and itemSwapped apply single-row changes.
     */
    private fun observeViewModel() {
        viewModel.onStop.connectFunction<Any?> {
            // Saves the keyboard state so the next onViewCreated can show the keyboard again.
            UiOptions.Hud.locationSearchController.isKeyboardVisible = keyboardVisible
        }
        viewModel.items.connectFunction<List<LocationSearchItem>> {
            searchView.showItems(it)
        }
        viewModel.insertItem.connectFunction<Int> {
            searchView.notifyItemAdded(it)
        }
        viewModel.scrollToItem.connectFunction<Int> {
            scrollToItem(it)
        }
        viewModel.removeItem.connectFunction<Int> {
            searchView.removeItem(it)
        }
        viewModel.itemSwapped.connectFunction<IntArray> {
            // The payload holds the two swapped indexes, at [0] and [1].
            searchView.swapItems(it[0], it[1])
        }
        viewModel.state.connectFunction<LocationSearchViewModel.State> {
            searchView.state = it
        }
        viewModel.geoLocationHelper.locationChangeFlow.connectFunction<CurrentLocationController> {
            searchView.updateGeoLocationButton(it)
        }
        viewModel.editorHint.connectFunction<String?> {
            searchView.editorHint = it
        }
        viewModel.updateNoResultsText.connectFunction<String?> {
            searchView.showNoResults(it)
        }
        viewModel.updateErrorText.connectFunction<String?> {
            searchView.showError(it)
        }
        viewModel.updateHintText.connectFunction<String?> {
            searchView.showHint(it)
        }
        viewModel.clearSearchSignal.connectAction {
            searchView.clearSearch()
        }
        viewModel.requestKeyboard.connectAction {
            searchView.showKeyboard()
        }
        viewModel.hideKeyboard.connectAction {
            searchView.hideKeyboard(true)
        }
        viewModel.activityResultSignal.connectFunction<ActivityResultEvent> {
            handleResult(it)
        }
        viewModel.openLocationMenu.connectAction {
            openLocationDialog()
        }
        viewModel.editorText.connectFunction<String> {
            searchView.setText(it)
        }
        // Every delete reported by the view model goes through the undo snackbar.
        viewModel.setOnDeleteListener { p: Int, q: LocationSearchItem ->
            showDeleteSnackbar(
                p,
                q,
            )
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Tablet status comes from a resource flag here, not from DeviceInfo.isTablet as in the
        // touch listener. For example, on a phone going from portrait (1) to landscape (2), the
        // width is set to 420dp; going back from landscape to portrait emits onRestartRequest.
        val isTablet = resources.getBoolean(R.bool.location_search_is_tablet)
        val currentOrientation = resources.configuration.orientation

        // Only phones react here; tablets keep the 420dp width set in onViewCreated. Only
        // landscape sets the width; going back to portrait does not reset it and instead emits
        // onRestartRequest to reopen the search.
        if (!isTablet && orientation != currentOrientation) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Set width to 420 for phones in landscape.
                val layoutParams = searchView.layoutParams
                layoutParams.width = dpToPx(context, 420)
                searchView.layoutParams = layoutParams
            }
            onOrientationChanged(currentOrientation)
        }
        // Stored after the check, so the next change is compared against this one.
        orientation = currentOrientation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs an attached activity. The flags below are copied from the arguments before
        // onViewCreated calls initState.
        viewModel.permissionPolicyValidator =
            LocationPermissionPolicyValidator(
                requireActivity(),
                StorageAccessHolder.permissionPolicy,
            )

        Logger.log(logTag, "onCreate: isInitialHomeSearch=$isInitialHomeSearch")
        viewModel.isInitialHomeSearch = isInitialHomeSearch
        viewModel.isPickerMode = isPickerMode
    }

    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        Logger.log(logTag, "doCreateView")
        rootView =
            inflater.inflate(
                customLayout.takeIf { it > 0 } ?: R.layout.location_search_fragment,
                container,
                false,
            )
        return rootView
    }

    override fun onViewCreated(
        v: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(v, savedInstanceState)
        Logger.log(logTag, "onViewCreated")

        if (requireContext().isAvailable) {
            // Pads the top and bottom by the larger of the system bar and IME insets and keeps the
            // left and right padding. The insets are returned as they came, so they are not
            // consumed.
            ViewCompat.setOnApplyWindowInsetsListener(v) { _, windowInsets: WindowInsetsCompat ->
                val m = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
                val insets = windowInsets.getInsets(m)
                v.setPadding(v.paddingLeft, insets.top, v.paddingRight, insets.bottom)
                windowInsets
            }
        }

        val isTablet = resources.getBoolean(R.bool.location_search_is_tablet)
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // At creation, both tablets and landscape phones get the fixed 420dp width.
        if (isTablet || isLandscape) {
            // Set width to 420 for tablets and for landscape.
            val layoutParams = searchView.layoutParams
            layoutParams.width = dpToPx(context, 420)
            searchView.layoutParams = layoutParams
        }

        // Handle touch outside search view.
        rootView.setOnTouchListener(touchListener)
        bindSearchView()
        observeViewModel()

        // The keyboard state is given to the view model before any saved state is restored and
        // before initState runs.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible
        viewModel.setKeyboardVisible(keyboardVisible)

        // Mirrors onSaveInstanceState: the saved bundle is turned back into a map for
        // restoreStateData, so initState sees the restored data.
        if (savedInstanceState != null) {
            viewModel.restoreStateData(savedInstanceState.toMap())
        }

        viewModel.initState()
        searchView.requestEditorFocus(true)
        if (keyboardVisible) {
            searchView.showKeyboard()
        }
        // When the initial home search runs with geolocation off, the view's state is set after
        // initState, so it replaces whatever state initState chose.
        if (isInitialHomeSearch) {
            if (!locationManager.isGeoLocationEnabled) {
                val state = LocationSearchViewModel.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
                searchView.state = state
            }
        }

        // Show the root layout and animate the content in.
        rootView.setVisibility(View.VISIBLE)
        // Starts a 300ms expand of the content. controller.onOpen is emitted as soon as the
        // animation starts, not when it ends.
        val animationHelper = AnimationHelper(contentView)
        animationHelper.expandDuration = 300L
        animationHelper.expand()
        controller.onOpen.emit()
    }

    override fun onResume() {
        super.onResume()
        viewModel.sendNoAdReloadRequest()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The view model writes its state into a plain map, which is then copied into the bundle
        // that onViewCreated reads back.
        val map = mutableMapOf<String, Any>()
        viewModel.writeStateData(map)
        copyMapToBundle(map, outState)
    }

    override fun onStop() {
        // Dismissing here runs the snackbar callback, which also clears the field.
        snackbar?.dismiss()
        snackbar = null

        deleteHelper.hideMenu()
        super.onStop()
    }

    /**
     * Tears down while rootView is still set, since searchView is found through it. onClosed is
     * emitted last, after the view model is released and the view disposed.
     */
    override fun onDestroyView() {
        Logger.log(logTag, "onDestroyView")
        viewModel.setDialogClosing()
        viewModel.release()
        deleteHelper.resetSignal()
        rootView.setOnTouchListener(null)
        searchView.dispose()
        onRestartRequest.removeAll()
        controller.onClosed.emit()
        super.onDestroyView()
    }

    override fun isRestorable(): Boolean {
        return false
    }

    /**
     * The back press is consumed only when viewModel.back() returns true, the same call the view's
     * backEvent makes.
     */
    override fun consumesBackPress(): Boolean {
        return viewModel.back()
    }

    companion object {
        private const val INITIAL_HOME_SEARCH = "initial_home_search"
        private const val PERSONAL_ADS_ENABLED = "personal_ads_enabled"
        private const val IS_PICKER_MODE = "is_picker_mode"
        private const val CUSTOM_LAYOUT = "custom_layout"
        private const val EXTRA_LOCATION_ID = "extra_location_id"
        /**
         * The three EXTRA keys are only read, in parseLocationProperties.
         */
        private const val EXTRA_LOCATION_CHANGED = "exta_location_changed"
        private const val EXTRA_LOCATION_RENAMED = "extra_location_renamed"

        /**
         * Sets neither the picker flag nor a custom layout, so the default layout is used and
         * picker mode is off.
         */
        fun create(
            initialHomeSearch: Boolean,
            personalizedAdsEnabled: Boolean,
        ): LocationSearchFragment {
            val arguments = Bundle()
            arguments.putBoolean(INITIAL_HOME_SEARCH, initialHomeSearch)
            arguments.putBoolean(PERSONAL_ADS_ENABLED, personalizedAdsEnabled)
            val fragment = LocationSearchFragment()
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Uses the picker layout and picker mode; both ad-related flags are absent and read as
         * false.
         */
        fun newPickerInstance(): LocationSearchFragment {
            val arguments = Bundle()
            arguments.putBoolean(IS_PICKER_MODE, true)
            arguments.putInt(CUSTOM_LAYOUT, R.layout.location_search_picker_fragment)
            val fragment = LocationSearchFragment()
            fragment.arguments = arguments
            return fragment
        }

        /**
         * requireString is used for the location id, while the changed and renamed flags default
         * to false when absent.
         */
        fun parseLocationProperties(args: Bundle): LocationResult {
            val result = LocationResult()
            result.locationId = args.requireString(EXTRA_LOCATION_ID)
            result.locationChanged = args.getBoolean(EXTRA_LOCATION_CHANGED, false)
            result.locationRenamed = args.getBoolean(EXTRA_LOCATION_RENAMED, false)
            return result
        }
    }
}
