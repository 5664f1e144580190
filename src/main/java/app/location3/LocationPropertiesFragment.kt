/*
 * A location properties screen that shows a location's name, home setting, landscape, season
 * override and weather, and sends the user's actions back to a LocationPropertiesViewModel.
 * onCreate builds the view model. createView inflates the layout, stores it in rootView and
 * subscribes to the view model's state values and events, mapping each one to a bind method or a
 * dialog. Clicks, switch toggles, menu items and activity results go back into view-model
 * callbacks. The screen closes with a result only when the view model's closeEvent fires and
 * returnResult calls finishWithResult.
 */
package app.location3

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseFragment
import app.activity.TextInputDialog
import debug.DebugFlags
import app.device.info.DeviceUtils
import app.device.info.LocationPermissions
import app.location.ui.LocationField
import app.location.ui.LocationPropertiesViewModel
import app.location.ui.SeasonOption
import app.locale.LocaleManager
import app.platform.IntentFactory
import yo.app.R
import app.seasons.SeasonMap
import app.analytics.Logger
import app.util.MessageResources
import ui.ViewUtils
import navigation.ActivityResultEvent
import events.PermissionEvent
import ui.MessageEvent
import app.location3.LocationPropertiesFragment2
import result.LocationResult
import java.util.Locale
import permission.PermissionHelper
import permission.PermissionManager
import rs.core.print
import storage.PermissionType
import xb.StorageAccessHolder
import yo.ui.view.YoSwitch

class LocationPropertiesFragment : BaseFragment() {
    /**
     * Holds only the rename dialog, so onStop can dismiss it; the season and warning dialogs are
     * not stored.
     */
    private var dialog: AlertDialog? = null
    /**
     * Assigned in createView; every bind method and the overrideSwitch getter read it, so calling
     * them before createView throws UninitializedPropertyAccessException.
     */
    private lateinit var rootView: ViewGroup
    private lateinit var viewModel: LocationPropertiesViewModel
    /**
     * Built with this fragment at construction; onRequestPermissionsResult sends back the request
     * codes this helper owns.
     */
    private val permissionHelper = PermissionHelper(this)

    init {
        logTag = "LocationPropertiesFragment"
    }

    /**
     * Looks the switch up on each access instead of caching it, so the cancel listeners in the
     * season dialogs always reach the current layout.
     */
    private val overrideSwitch: SwitchCompat
        get() = rootView.findViewById(R.id.override_season_switch)

    /**
     * Checks only the first entry of event.permissions and throws Error for anything but location.
     * The permissions actually requested come from LocationPermissions.required, not from the
     * event, and a null listener makes checkNotNull throw IllegalStateException.
     */
    private fun requestLocationPermission(event: PermissionEvent) {
        if (event.permissions[0] != PermissionType.LOCATION) {
            throw Error("Unsupported permission " + event.permissions[0])
        }
        val permission = LocationPermissions.required
        val dialog = checkNotNull(event.listener)
        permissionHelper.requestPermission(event.requestCode, permission, dialog)
    }

    /**
     * Puts the id and both change flags into extras and finishes with RESULT_OK; these key strings
     * must match the ones the calling screen reads.
     */
    private fun returnResult(result: LocationResult) {
        val intent = Intent()
        intent.putExtra("extra_location_id", result.locationId)
        intent.putExtra("exta_location_changed", result.locationChanged)
        intent.putExtra("extra_location_renamed", result.locationRenamed)
        Logger.log(logTag, "onResult: $result")
        finishWithResult(Activity.RESULT_OK, intent)
    }

    // 11 opens the system location settings, 12 starts the landscape picker
    private fun handleRequestAction(event: ActivityResultEvent) {
        // Any other request code is ignored.
        when (event.requestCode) {
            11 -> {
                DeviceUtils.openLocationSettings(requireActivity())
            }

            12 -> startLandscapeSelection()
        }
    }

    /**
     * The picker's answer comes back to onActivityResult, which matches on the same code 12.
     */
    private fun startLandscapeSelection() {
        startActivityForResult(
            IntentFactory.pickLandscapeIntent(viewModel.resolvedLocationId), 12
        )
    }

    /**
     * bindSeasonSection passes option.selected here, so both season controls can be used only
     * while the override switch is on.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        rootView.findViewById<View>(R.id.up_season).isEnabled = enabled
        rootView.findViewById<View>(R.id.up_edit_season).isEnabled = enabled
    }

    /**
     * Has only a positive button, which opens this app's system settings; back or an outside tap
     * just closes it.
     */
    private fun showLocationRestrictedDialog() {
        val builder = AlertDialog.Builder(activity)
        val message =
            "${LocaleManager.getString("Location access restricted for YoWindow.")} ${LocaleManager.getString("Enable location access in YoWindow system settings.")}"
        builder.setMessage(message)
        builder.setPositiveButton(LocaleManager.formatString("Open {0}", LocaleManager.getSettingsText())) { _, _ ->
            startActivity(DeviceUtils.createSettingsIntent(requireContext()))
        }
        builder.create().show()
    }

    private fun showRenameDialog(currentName: String) {
        dialog = TextInputDialog(requireActivity()).apply {
            // Qualified because inside apply the receiver is the TextInputDialog; this clears the
            // fragment's field so onStop doesn't dismiss a dialog that is already gone.
            cancelListener = { this@LocationPropertiesFragment.dialog = null }
            // The ok path doesn't clear the field; the later dismiss in onStop still runs on the
            // closed dialog.
            okListener = { text: String -> viewModel.onNameChanged(text) }
        }.createDialog(
            LocaleManager.getString("Rename"),
            LocaleManager.getString("Name"),
            currentName,
            1
        )
        dialog?.show()
    }

    /**
     * Cancel calls dialog.cancel(), which runs the OnCancelListener below. Declining, pressing
     * back or tapping outside therefore all uncheck the override switch, and only OK keeps the
     * toggle by calling onSeasonEnabled.
     */
    private fun showOverrideSeasonConfirm(locationName: String) {
        val title = LocaleManager.getString("Warning").uppercase(Locale.ROOT)
        val message = LocaleManager.formatString("Do you really want to override the season for {0}?", locationName)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton("OK") { _, _ -> viewModel.onSeasonEnabled() }
        builder.setNegativeButton(LocaleManager.getString("Cancel")) { dialog, _ -> dialog.cancel() }
        builder.setOnCancelListener { _: DialogInterface? ->
            this@LocationPropertiesFragment.overrideSwitch.isChecked = false
        }
        builder.create().show()
    }

    private fun showSeasonChooser(selectedIndex: Int) {
        // The array length comes from seasonNames.size while each label is looked up through
        // seasonIds[index], so seasonIds needs at least that many entries or the initializer
        // throws.
        val size = SeasonMap.seasonNames.size

        val list = Array<CharSequence>(size) { index ->
            LocaleManager.getString(SeasonMap.seasonNames[SeasonMap.seasonIds[index]] ?: "")
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(LocaleManager.getString("Override current season"))
        // The index passed in as selectedIndex marks the checked row; which is the tapped row's
        // position and goes to the view model as is.
        builder.setSingleChoiceItems(list, selectedIndex) { dialog, which ->
            dialog.dismiss()
            viewModel.onSeasonSelected(which)
        }
        // Picking a row dismisses the dialog, which doesn't fire this listener, so only back or an
        // outside tap unchecks the override switch.
        builder.setOnCancelListener { _: DialogInterface? ->
            this@LocationPropertiesFragment.overrideSwitch.isChecked = false
        }
        builder.create().show()
    }

    private fun updateHomeSection() {
        val state = viewModel.visibility.value
        // Throws if visibility has no value yet; it is called from the visibility subscription in
        // createView, after a value exists.
        checkNotNull(state)
        Logger.log(logTag, "updateHomeSection: $state")
        val view = rootView.findViewById<View>(R.id.home_location_section)
        ViewUtils.setVisible(view, state.visible)
        if (!state.visible) {
            return
        }
        val imageView = view.findViewById<ImageView>(R.id.home)
        // The icon follows the checked state: img_snow when the current location is used, img_alt
        // otherwise.
        imageView.setImageResource(if (state.checked) R.drawable.img_snow else R.drawable.img_alt)
        view.findViewById<YoSwitch>(R.id.use_location).apply {
            text = LocaleManager.getString("Use current location")
            // Detach the listener before setting isChecked so this programmatic change isn't
            // reported to onUseCurrentLocation as a user toggle.
            setOnCheckedChangeListener(null)
            isChecked = state.checked
            setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
                viewModel.onUseCurrentLocation(
                    checked
                )
            }
        }
        view.findViewById<TextView>(R.id.home_location_address).text = state.label
    }

    /**
     * Run from the locationName subscription; each call sets a fresh click listener in place of
     * the old one.
     */
    private fun bindLandscapeSection(landscapeName: String) {
        rootView.findViewById<TextView>(R.id.landscape_name).text = LocaleManager.getString("Landscape")
        rootView.findViewById<TextView>(R.id.landscape).text = landscapeName
        val findViewById = rootView.findViewById<View>(R.id.landscape_section)
        findViewById.setOnClickListener { viewModel.onLandscapeClick() }
    }

    private fun bindLocationSection(field: LocationField) {
        val view = rootView.findViewById<View>(R.id.location_section)
        // With no location id the section is hidden and its text is left as it was.
        ViewUtils.setVisible(view, field.hasLocationId)
        if (!field.hasLocationId) {
            return
        }
        rootView.findViewById<TextView>(R.id.location_name).text = field.label
        rootView.findViewById<TextView>(R.id.location).text = field.text
    }

    private fun bindSeasonSection(option: SeasonOption) {
        // Visibility depends only on the debug flag; the bindings below still run when the section
        // is hidden.
        rootView.findViewById<View>(R.id.override_season_section).visibility =
            if (DebugFlags.showSeasonOverride) View.VISIBLE else View.GONE
        val textView = rootView.findViewById<TextView>(R.id.up_season)
        textView.text = LocaleManager.getString("Override current season")
        textView.setOnClickListener { viewModel.onSeasonSelectClick() }
        val textView2 = rootView.findViewById<TextView>(R.id.up_edit_season)
        textView2.setOnClickListener { viewModel.onSeasonEditClick() }
        textView2.text = option.name
        // Local copy so the getter's findViewById runs once for the three uses below.
        val overrideSwitch = overrideSwitch
        // Same detach, set, reattach order as the home switch, so rebinding from seasonState
        // doesn't call onSeasonToggled.
        overrideSwitch.setOnCheckedChangeListener(null)
        overrideSwitch.isChecked = option.selected
        overrideSwitch.setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
            viewModel.onSeasonToggled(
                checked
            )
        }
        setButtonsEnabled(option.selected)
    }

    private fun updateWeatherFragment() {
        // When there are no items, the title is hidden and any weather child fragment is removed.
        // Otherwise each itemsSignal builds a new child fragment, hands it this fragment's
        // arguments and replaces the old one.
        val visible = viewModel.hasItems()
        val findViewById = rootView.findViewById<TextView>(R.id.weather_title)
        ViewUtils.setVisible(findViewById, visible)
        if (!visible) {
            val findFragmentById = childFragmentManager.findFragmentById(R.id.weather_forecast)
            if (findFragmentById != null) {
                childFragmentManager.beginTransaction().remove(findFragmentById).commit()
            }
            return
        }
        findViewById.text = LocaleManager.getString("Weather")
        val weatherInfoFragment = LocationPropertiesFragment2.newInstance(viewModel.locationId)
        weatherInfoFragment.arguments = arguments
        childFragmentManager.beginTransaction().replace(R.id.weather_forecast, weatherInfoFragment).commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        print(logTag, "onActivityResult: request=$requestCode, result=$resultCode")
        // Only a successful landscape pick is handled; a missing intent or a missing
        // selectedLandscapeId extra is ignored, and super runs in every case.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            intent ?: return
            val stringExtra = intent.getStringExtra("selectedLandscapeId") ?: return
            viewModel.onLandscapeSelected(stringExtra)
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Must run before createView, which subscribes to this view model; ViewModelProvider(this)
        // keys the view model to this fragment.
        viewModel = ViewModelProvider(this).get(LocationPropertiesViewModel::class.java)
        // A new PermissionManager is attached on each onCreate because it holds the current
        // activity.
        viewModel.permissionManager = PermissionManager(requireActivity(), StorageAccessHolder.permissionPolicy)
        setMenuFlag(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so each invalidateMenu from the homeState subscription doesn't add a
        // second copy of the items.
        menu.clear()
        val menuState = viewModel.homeState.value
        inflater.inflate(R.menu.location_properties, menu)
        val findItem = menu.findItem(R.id.action_rename_location)
        findItem.title = LocaleManager.getString("Rename")
        // Rename follows visible and Set as Home follows enabled from the same home state.
        findItem.isVisible = menuState.visible
        val findItem2 = menu.findItem(R.id.action_location_is_home)
        findItem2.title = LocaleManager.getString("Set as Home")
        findItem2.isVisible = menuState.enabled
    }

    override fun onDestroyView() {
        viewModel.onDestroyView()
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_location_is_home) {
            viewModel.onMakeHomeClick()
            return true
        }
        // Items other than the two location actions go to the base class; the two handled ones
        // return true.
        if (item.itemId != R.id.action_rename_location) {
            return super.onOptionsItemSelected(item)
        }
        viewModel.onRenameClick()
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val permissionHelper = permissionHelper
        // Request codes the helper didn't issue go to the base class.
        if (permissionHelper.owns(requestCode)) {
            permissionHelper.onResult(requestCode, permissions, grantResults)
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        // Closes a rename dialog still showing so it isn't left open after the fragment stops.
        dialog?.dismiss()
        super.onStop()
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        rootView.findViewById<View>(R.id.advanced_section).visibility =
            if (DebugFlags.showAdvanced) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(R.id.advanced).text = LocaleManager.getString("Advanced")
        val arguments = arguments
        // Without arguments the view model never gets onViewCreated and the screen keeps its
        // initial state.
        if (arguments != null) viewModel.onViewCreated(LocationArgsParser.fromBundle(arguments))
    }

    /**
     * Always reports the back press as handled; the view model decides what happens, and closing
     * goes through closeEvent and returnResult.
     */
    override fun consumesBackPress(): Boolean {
        viewModel.onBackPressed()
        return true
    }

    public override fun createView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        val inflate = layoutInflater.inflate(R.layout.location_properties, viewGroup, false) as ViewGroup
        // Stored before anything else because the subscriptions below call bind methods that read
        // rootView.
        this.rootView = inflate
        // Throws ClassCastException if the host activity isn't an AppCompatActivity.
        val appActivity = activity as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        appActivity.setSupportActionBar(toolbar)
        // The toolbar's up arrow takes the same path as the back key.
        toolbar.setNavigationOnClickListener { consumesBackPress() }
        val supportActionBar = appActivity.supportActionBar
        if (supportActionBar != null) supportActionBar.setDisplayHomeAsUpEnabled(true)
        // From here on, each state value and event of the view model is wired to exactly one bind
        // method, dialog or action on this screen.
        viewModel.title.observe { requireActivity().title = it }
        viewModel.visibility.observe { updateHomeSection() }
        viewModel.navigationEvent.connectFunction<ActivityResultEvent> { handleRequestAction(it) }
        viewModel.toast.connectFunction<MessageEvent> {
            Toast.makeText(appActivity, it.message, MessageResources.toastDuration(it.duration)).show()
        }
        viewModel.permissionRequest.connectFunction<PermissionEvent> { requestLocationPermission(it) }
        viewModel.useLocationEvent.connectFunction<Any?> { showLocationRestrictedDialog() }
        viewModel.closeEvent.connectFunction<LocationResult> { returnResult(it) }
        viewModel.homeState.observe { invalidateMenu() }
        viewModel.renameEvent.connectFunction<String> { showRenameDialog(it) }
        viewModel.locationName.observe { bindLandscapeSection(it) }
        viewModel.seasonState.observe { bindSeasonSection(it) }
        viewModel.seasonEvent.connectFunction<Int> { showSeasonChooser(it) }
        viewModel.editNameEvent.connectFunction<String> { showOverrideSeasonConfirm(it) }
        viewModel.itemsSignal.observe { updateWeatherFragment() }
        viewModel.summaryState.observe { bindLocationSection(it) }
        return rootView
    }
}
