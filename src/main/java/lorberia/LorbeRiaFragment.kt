/*
 * Shows weather stations on a map so the user can pick one, and returns the choice to the calling
 * activity. createView wires callbacks on an activity-scoped LorbeRiaViewModel. Once the map
 * reports ready, setupMap centres the camera and asks the view model to load stations; the
 * observed ViewState then draws one marker per station. Marker taps go back to the view model by
 * station id. Its selection callbacks swap in a highlighted pin, expand the bottom sheet with a
 * StationWeatherFragment, or finish the activity with the chosen arguments. The two marker maps
 * are filled together in showStations and must stay in step.
 */
package lorberia

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import controller.ControllerArguments
import debug.DebugFlags
import app.locale.LocaleManager
import app.analytics.Logger
import geo.GeoPoint
import map.core.MapController
import map.core.Marker
import map.core.MarkerIcon
import app.platform.AppServices
import app.res.BoolRes
import res.DimenRes
import pelbevik.IconResources
import res.MapStyles
import rs.core.event.ListenerFactory
import app.ui3.DialogHelper
import ui.DrawableIds
import app.ui3.LayoutIds
import app.ui3.ViewIds
import ui.ViewState
import app.util.BundleUtils
import app.util.ContextUtils
import app.util.MapBundles
import ui.ViewUtils
import app.weather3.StationWeatherFragment
import app.weather.settings.StationItem
import app.weather.settings.LorbeRiaViewModel
import yo.lib.mp.model.YoModel

class LorbeRiaFragment : BaseFragment() {
    /**
     * Marker id to station id, read by onMarkerTapped to turn a map tap into a station click.
     */
    private val markerStationIds = LinkedHashMap<String, String>()
    /**
     * Station id to its normal marker, so onStationSelectionChange can hide it while the selected
     * pin is shown; a repeated station id replaces the entry here but leaves the older marker on
     * the map.
     */
    private val markersByStation = LinkedHashMap<String, Marker>()
    private lateinit var viewModel: LorbeRiaViewModel
    /**
     * onStart starts async map creation only while this is false.
     */
    private var mapCreated = false
    private var map: MapController? = null
    /**
     * Pin added for the current selection; only the latest pin is kept here and hidden on
     * deselection.
     */
    private var selectedMarker: Marker? = null
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>
    private lateinit var rootView: View

    /**
     * rootView must be inflated before setupBottomSheet, because bottomSheetView reads it; the
     * view model is scoped to the activity, so it outlives this view.
     */
    override fun createView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        // checkNotNull throws IllegalStateException when there is no parent group.
        checkNotNull(group)
        val groupInflater = ViewUtils.getLayoutInflater(group)
        rootView = groupInflater.inflate(LayoutIds.lorbeRia, group, false)
        setupBottomSheet()
        val activity = requireActivity()
        viewModel = ViewModelProvider(activity).get(LorbeRiaViewModel::class.java)
        // Removed again in onDestroyView.
        viewModel.stationsData.addObserver(stationsObserver)
        viewModel.stationsListener = { point -> handleMapClick(this, point) }
        viewModel.loadingListener = { visible -> onSheetVisibilityRequest(this, visible) }
        viewModel.stationSelectedListener = { item, selected -> handleStationSelection(this, item, selected) }
        viewModel.upgradeListener = { handleLicenseRequest(activity) }
        viewModel.requestListener = { it -> handleFinishRequest(this, it) }
        map = AppServices.mapFactory.createMapController(activity)
        // setupMap runs only when this listener reports true, so stations are requested only after
        // the map exists.
        map!!.onMapReady.addListener(ListenerFactory.fromLambda { ready -> onMapReadyChanged(this, ready as Boolean) })
        // The fragment's argument Bundle is flattened into a map for the view model.
        viewModel.setArguments(ControllerArguments(BundleUtils.toMap(requireArguments())))
        return rootView
    }

    private fun checkMapServiceAvailable(): Boolean {
        val map = this.map ?: return false
        if (map.isMapServiceAvailable()) {
            return true
        }
        map.showErrorDialog()
        return true
    }

    /**
     * Result code -1 is Activity.RESULT_OK; the bundle's entries become the result intent's
     * extras.
     */
    private fun finishWithResult(bundle: Bundle) {
        val intent = Intent()
        intent.putExtras(bundle)
        finishWithResult(-1, intent)
    }

    /**
     * The sheet starts collapsed.
     */
    private fun setupBottomSheet() {
        val sheetView = bottomSheetView
        sheetView.setOnClickListener { onSheetClick(it) }
        val behavior = BottomSheetBehavior.from(sheetView)
        behavior.addBottomSheetCallback(SheetCallback())
        bottomSheetBehavior = behavior
        collapseSheet()
    }

    private fun moveCameraTo(position: GeoPoint) {
        val map = this.map ?: return
        // Keeps the current zoom level and only moves the centre.
        map.moveCamera(position, map.cameraPosition.zoom, false)
    }

    /**
     * Showing the sheet does nothing unless the view model has a selected station; hiding it also
     * drops the weather child fragment.
     */
    private fun applySheetVisibility(visible: Boolean) {
        if (visible) {
            viewModel.selectedStation?.let { showStationSheet(it) }
            return
        }
        collapseSheet()
        removeMapFragment()
    }

    /**
     * Camera centre comes from the activity's extra_lat and extra_long extras, with the coded
     * defaults used when they are missing; a location marker is placed at that same point at zoom
     * 10.57.
     */
    private fun setupMap() {
        val intent = activityIntent
        val position = GeoPoint(
            intent.getDoubleExtra("extra_lat", 40.705311),
            intent.getDoubleExtra("extra_long", -74.2581954)
        )
        val map = this.map ?: return
        if (resources.getBoolean(BoolRes.useCustomMapStyle)) {
            map.loadStyle(MapStyles.radar)
        }
        map.setOnMapClickListener { onMapTapped(it as GeoPoint) }
        map.moveCamera(position, 10.57f, false)
        val marker = MarkerIcon(IconResources.locationMarker, GeoPoint(position.latitude, position.longitude), 0.9f)
        map.addMarkerFromResource(marker)
        map.uiSettings.setZoomControlsEnabled(true)
        map.setOnMarkerClickListener { onMarkerTapped(it as Marker) }
        // Loading starts here so markers are added only after the map is set up.
        viewModel.loadStations()
    }

    private fun findMapFragment(): StationWeatherFragment? {
        // Returns null when the container is empty; a fragment of another type there would make
        // the cast throw ClassCastException.
        return childFragmentManager.findFragmentById(ViewIds.fragmentContainer) as StationWeatherFragment?
    }

    private fun removeMapFragment() {
        val fragment = findMapFragment() ?: return
        childFragmentManager.beginTransaction().remove(fragment).commit()
    }

    /**
     * The progress bar follows isLoading on every update; an error shows a toast and skips the
     * data, and success data is cast unchecked to a station list.
     */
    private fun handleStationsUpdate(viewState: ViewState) {
        Logger.log("LorbeRiaFragment", "handleStationsUpdate: $viewState")
        ViewUtils.setVisible(progressBar, viewState.isLoading)
        if (viewState.isError) {
            Toast.makeText(activity, LocaleManager.getString("Error"), Toast.LENGTH_LONG).show()
            return
        }
        if (viewState.isSuccess) {
            (viewState.data as List<StationItem>?)?.let { showStations(it) }
        }
    }

    /**
     * Each call replaces the child weather fragment with a new one carrying this fragment's
     * arguments, and rebinds the Select button to this station.
     */
    private fun showStationSheet(station: StationItem) {
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        val context = requireActivity()
        val sheetView = bottomSheetView
        val titleView = sheetView.findViewById<TextView>(ViewIds.title)
        // For example, displayName "Central" and label "A1" give "Central (A1)".
        titleView.text = station.displayName + " (" + station.label + ")"
        val iconDrawable = ContextCompat.getDrawable(context, IconResources.stationIcon)
        titleView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null)
        titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(DimenRes.drawablePadding)
        val distanceView = sheetView.findViewById<TextView>(ViewIds.distance)
        distanceView.text = station.getDistanceText()
        val selectButton = sheetView.findViewById<Button>(ViewIds.selectButton)
        selectButton.text = LocaleManager.getString("Select")
        selectButton.setOnClickListener { onSelectClicked(station, it) }
        val weatherFragment = StationWeatherFragment()
        weatherFragment.arguments = arguments
        childFragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, weatherFragment).commit()
    }

    /**
     * Both marker bitmaps must render, or no markers are drawn at all; stations are skipped while
     * the map is null.
     */
    private fun showStations(stations: List<StationItem>) {
        Logger.log("LorbeRiaFragment", "showStations: count=${stations.size}")
        val context = context ?: return
        val defaultBitmap = ContextUtils.drawableToBitmap(context, DrawableIds.stationMarker) ?: return
        val aerisBitmap = ContextUtils.drawableToBitmap(context, DrawableIds.aerisStationMarker) ?: return
        for (station in stations) {
            val licenseManager = YoModel.licenseManager
            // The aeris marker is used only when the debug flag is on, the station supports it and
            // the license is not unlimited.
            val bitmap = if (DebugFlags.aerisEnabled && station.isAerisSupported() && !licenseManager.isUnlimited) aerisBitmap else defaultBitmap
            val markerOptions = MarkerIcon(bitmap, GeoPoint(station.latitude, station.longitude), 1.0f)
            val marker = map?.addMarkerFromBitmap(markerOptions) ?: continue
            markersByStation[station.id] = marker
            markerStationIds[marker.id] = station.id
        }
    }

    /**
     * Selecting adds a new pin at the station and hides its normal marker; deselecting hides the
     * pin and shows the normal marker again.
     */
    private fun onStationSelectionChange(station: StationItem, selected: Boolean) {
        Logger.log("LorbeRiaFragment", "onStationSelectionChange: ${station.id}, selected=$selected")
        if (selected) {
            val map = this.map ?: return
            val position = GeoPoint(station.latitude, station.longitude)
            val context = context ?: return
            val pinBitmap = ContextUtils.drawableToBitmap(context, DrawableIds.selectedStationMarker) ?: return
            val markerOptions = MarkerIcon(pinBitmap, position, 1f)
            selectedMarker = map.addMarkerFromBitmap(markerOptions)
        } else {
            selectedMarker?.setVisible(false)
        }
        markersByStation[station.id]?.setVisible(!selected)
    }

    private fun collapseSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun onSheetClick(view: View) {
    }

    /**
     * A tap on empty map space clears the view model's selection.
     */
    private fun onMapTapped(position: GeoPoint) {
        viewModel.resetSelection()
    }

    private fun onMarkerTapped(marker: Marker): Boolean {
        // Markers not in markerStationIds, such as the location marker from setupMap, return false
        // and are not handled here.
        val stationId = markerStationIds[marker.id] ?: return false
        viewModel.onStationClick(stationId)
        return true
    }

    private fun onSelectClicked(station: StationItem, view: View) {
        viewModel.selectStation(station)
    }

    override fun onDestroyView() {
        // Detached before super so state updates stop reaching a destroyed view.
        viewModel.stationsData.removeObserver(stationsObserver)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The map service check runs on every start, before map creation is attempted.
        val serviceAvailable = checkMapServiceAvailable()
        if (!mapCreated && serviceAvailable) {
            map?.createMapAndLoadAsync(ViewIds.mapContainer)
        }
        map?.onStart()
        // License state is re-read on each start, so marker and upgrade choices can change after
        // returning.
        viewModel.onLicenseChanged()
    }

    override fun consumesBackPress(): Boolean {
        // Back is consumed only when the view model actually cleared a selection.
        return if (viewModel.clearSelection()) true else false
    }

    /**
     * Looked up on each access; valid only after createView has set rootView.
     */
    private val progressBar: ProgressBar get() = rootView.findViewById(ViewIds.progressBar)
    private val bottomSheetView: ViewGroup get() = rootView.findViewById(ViewIds.bottomSheet)

    private class SheetCallback : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    /**
     * Static bridges that take the fragment explicitly and forward to its private methods.
     */
    companion object {
        private fun handleMapClick(fragment: LorbeRiaFragment, pos: GeoPoint) {
            fragment.moveCameraTo(pos)
        }

        private fun onSheetVisibilityRequest(fragment: LorbeRiaFragment, z: Boolean) {
            fragment.applySheetVisibility(z)
        }

        private fun handleStationSelection(fragment: LorbeRiaFragment, station: StationItem, z: Boolean) {
            fragment.onStationSelectionChange(station, z)
        }

        private fun handleLicenseRequest(activity: FragmentActivity) {
            DialogHelper.showUnlockDialog(activity)
        }

        private fun handleFinishRequest(fragment: LorbeRiaFragment, args: ControllerArguments?) {
            // A null argument throws IllegalStateException before any result is built.
            fragment.finishWithResult(MapBundles.toBundleOrThrow(checkNotNull(args).values))
        }

        private fun onMapReadyChanged(fragment: LorbeRiaFragment, z: Boolean) {
            if (z) {
                fragment.setupMap()
            }
        }

        private fun onStationsLoaded(fragment: LorbeRiaFragment, state: ViewState?) {
            fragment.handleStationsUpdate(checkNotNull(state))
        }
    }

    /**
     * A null ViewState makes onStationsLoaded throw through checkNotNull.
     */
    private val stationsObserver: (ViewState?) -> Unit = { state ->
        onStationsLoaded(this, state)
    }
}
