/*
 * Shows a settings screen that lists weather providers and stations in a single RecyclerView and
 * routes user actions to CurrentWeatherSettingsViewModel. The view model asks for UI work through
 * lambdas assigned in onInitHost: dialogs, scrolling, opening links, launching the station map and
 * finishing. The activity passes adapter clicks back as view-model calls. updateListItems rebuilds
 * the adapter's flat list from view-model state, and the click handlers turn global adapter
 * positions back into provider or station indexes by using the header rows. The title observer is
 * added at init and removed in onBeforeDestroy, and the license state captured at init is checked
 * again in onStart.
 */
package yo.weather.ui.mp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.BundleUtils
import app.util.MapBundles
import app.analytics.Analytics2
import controller.ControllerArguments
import activity.ActivityResultData
import navigation.ActivityResultEvent
import app.ui.DeniedEvent
import loading.LoadState
import app.activity.FragmentHostActivity
import app.intent.fillFromIntent
import app.locale.LocaleManager
import app.analytics.Logger
import app.weather.settings.CurrentWeatherSettingsViewModel
import app.weather.settings.ErrorButtonItem
import app.weather.settings.StationItem
import app.weather.settings.TaggedItem
import app.weather.settings.WeatherItemType
import app.ui3.DialogHelper
import app.ui3.LayoutIds
import app.ui3.ProviderItemAdapter
import app.ui3.ViewIds
import device.DeviceInfo
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.LorbeRiaActivity

class CurrentWeatherSettingsActivity : FragmentHostActivity(YoModel.buildAsyncAccess()) {
    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    /**
     * Holds the license state last seen; onStart compares it so the list is redrawn only when the
     * unlimited status has changed.
     */
    private var wasUnlimited = false

    private val recyclerView: RecyclerView
        get() = findViewById(ViewIds.recyclerView)

    /**
     * The cast throws if this is read before the adapter is assigned in onInitHost.
     */
    private val itemAdapter: ProviderItemAdapter
        get() = recyclerView.adapter as ProviderItemAdapter

    override fun onInitHost(savedInstanceState: Bundle?) {
        setContentView(LayoutIds.currentWeatherSettings)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        var actionBar = getSupportActionBar()
        actionBar?.setDisplayHomeAsUpEnabled(true)
        wasUnlimited = YoModel.licenseManager.isUnlimited

        // The provider is scoped to this activity, so the same view model instance comes back
        // after a configuration change.
        viewModel = ViewModelProvider(this).get(CurrentWeatherSettingsViewModel::class.java)
        // addObserver is not tied to a lifecycle, so the observer is removed in
        // onBeforeDestroy.
        viewModel.headerController2.addObserver(observer)
        viewModel.onItemUpdated = { item -> itemAdapter.refreshItem(item) }
        viewModel.onForecastDialogRequested = { state -> showStateActions(state) }
        viewModel.onConfirmRequested = { message -> showConfirmDialog(message) }
        viewModel.onLinkOpenRequested = { url: String ->
            DeviceInfo.openUrl(url)
        }
        viewModel.onStationMapRequested = { event: ActivityResultEvent -> startLorbeRia(event) }
        viewModel.onStationSelectedListener = { item -> scrollToItem(item) }
        viewModel.onPremiumRequired = { DialogHelper.showUnlockDialog(this) }
        viewModel.onPrivateStationWarning = { state: DeniedEvent -> DialogHelper.showWarningDialog(this, state.message) { state.onAccept?.invoke() } }
        viewModel.onFinish = { finish() }

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val listAdapter = ProviderItemAdapter()
        // Adapter positions are global; each section starts right after its header item
        listAdapter.onSelectionChanged = { position ->
            val providerPosition = position - (listAdapter.indexOfItem(checkNotNull(viewModel.titlePage2)) + 1)
            if (providerPosition < viewModel.providerList.size) {
                // For example, with the title header at index 0 and three providers, position 2
                // gives providerPosition 1, which is the second provider.
                viewModel.onProviderSelected(viewModel.providerList[providerPosition])
            }
            else {
                // Outside the error state, station rows follow the mapPage header, so the header's
                // index plus one is subtracted; reaching this branch means the position was past
                // every provider row.
                val stationPosition = if (viewModel.stationListState == LoadState.ERROR) providerPosition - viewModel.providerList.size
                        else position - (listAdapter.indexOfItem(checkNotNull(viewModel.mapPage)) + 1)
                // In the error state there is no mapPage row, so with the title at 0 and three
                // providers, position 5 gives stationPosition 5 - 1 - 3 = 1. Positions of the
                // add-station or retry rows fail this check and are ignored.
                if (stationPosition < viewModel.stationItems.size) {
                    viewModel.onStationSelected(viewModel.stationItems[stationPosition] as StationItem)
                }
            }
        }
        // mapPage is in the list only when stations are loaded and not empty, so in every other
        // state this handler logs and does nothing.
        listAdapter.setOnStationDelete {
            position ->
            val stationHeaderPosition: Int = listAdapter.indexOfItem(checkNotNull(viewModel.mapPage))
            if (stationHeaderPosition == -1) {
                Logger.logException(IllegalStateException("onItemClick(), stationHeaderPosition is -1"))
                return@setOnStationDelete
            }
            val stationPosition = position - (stationHeaderPosition + 1)
            if (stationPosition < 0) throw IllegalStateException("Unexpected stationPosition = $stationPosition")
            // Before throwing, it records the sizes and positions as logger keys so the failure
            // report shows how the index was derived.
            if (stationPosition > viewModel.stationItems.size - 1) {
                val logger = Logger
                logger.setIntKey("stationItems.size", viewModel.stationItems.size)
                logger.setIntKey("stationHeaderPosition", stationHeaderPosition)
                logger.setIntKey("globalPosition", position)
                throw IllegalStateException("position > stationItems.size - 1")
            }
            viewModel.onStationClicked(viewModel.stationItems[stationPosition] as StationItem)
        }

        // This runs for every bound item, but only station items reach the view model.
        listAdapter.setOnItemBound { item ->
            if (item is StationItem) {
                viewModel.onStationLongClick(item)
            }
        }

        listAdapter.setOnRetry { viewModel.refreshStations() }
        listAdapter.setOnActionClick { viewModel.onLinkClick() }
        listAdapter.setOnStationClick { viewModel.onStationMapClicked() }
        recyclerView.adapter = listAdapter
        val bundle = intent.extras
        // Intent extras become a map-backed ControllerArguments, and a missing extras bundle
        // passes null.
        val arguments = if (bundle == null) null else ControllerArguments(BundleUtils.toMap(bundle))
        viewModel.initArguments(arguments)
        // The filter callback rebuilds the whole list on each change, and the call below builds it
        // once right away.
        viewModel.setStationFilter { updateListItems() }
        updateListItems()
    }

    override fun onBeforeDestroy() {
        viewModel.headerController2.removeObserver(observer)
        // Empties the adapter's item list after the title observer is detached.
        itemAdapter.getStations().clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result that is not OK returns before super, so neither the view model nor the base
        // class sees it.
        if (resultCode != Activity.RESULT_OK) return
        val event = ActivityResultData(requestCode, resultCode)
        event.fillFromIntent(data)
        viewModel.onActivityResult(event)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The isInitialized check keeps back presses that arrive before onInitHost from crashing.
        // If the view model handles the press, the activity stays open.
        if (::viewModel.isInitialized && viewModel.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Returns early while isReady is false, because itemAdapter below needs the adapter that
        // onInitHost assigns.
        if (!isReady) return
        if (wasUnlimited != YoModel.licenseManager.isUnlimited) {
            wasUnlimited = YoModel.licenseManager.isUnlimited
            itemAdapter.notifyDataSetChanged()
        }
    }

    private fun startLorbeRia(event: ActivityResultEvent) {
        // Events with any other request code are dropped. The map activity's result comes back
        // through onActivityResult with this same code.
        if (event.requestCode == 11) {
            val intent = Intent(this, LorbeRiaActivity::class.java)
            val values = event.arguments?.values
            values ?: return
            val args =
                    MapBundles.toBundleOrThrow(values) ?: return
            intent.putExtras(args)
            startActivityForResult(intent, event.requestCode)
        }
    }

    private fun scrollToItem(item: TaggedItem) {
        // Items not in the list are ignored. An offset of 0 puts the item at the top of the
        // viewport.
        val position = itemAdapter.indexOfItem(item)
        if (position < 0) return
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(position, 0)
    }

    private fun showStateActions(state: DeniedEvent) {
        // Each dialog outcome calls its optional handler, and a null handler makes that outcome do
        // nothing.
        DialogHelper.showConsentDialog(
                this,
                state.message,
                { state.onAccept?.invoke() },
                { state.onDecline?.invoke() },
                { state.onDismiss?.invoke() })
    }

    private fun showConfirmDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // Only the Yes and No buttons reach the view model, so dismissing the dialog any other way
        // calls neither.
        builder.setPositiveButton(LocaleManager.getString("Yes")) { _, _ -> viewModel.onConfirmSaveCurrent() }
        builder.setNegativeButton(LocaleManager.getString("No")) { _, _ -> viewModel.onConfirmSaveNot() }
        builder.create().show()
    }

    /**
     * It is kept in a val so that the same lambda instance given to addObserver can later be
     * passed to removeObserver.
     */
    private val observer: (String?) -> Unit = { title -> this.title = title }

    /**
     * Builds rows in this order: title header, providers, then a station section that depends on
     * the state. When loaded with two stations that gives title, providers, mapPage, station,
     * station, add-station. The selection math in onInitHost depends on this order.
     */
    private fun updateListItems() {
        Analytics2.checkThread()
        val state: LoadState = viewModel.stationListState
        // The list from getStations is edited in place, then notifyDataSetChanged below redraws
        // every row.
        val items: MutableList<TaggedItem> = itemAdapter.getStations()
        items.clear()
        items.add(viewModel.titlePage2)
        items.addAll(viewModel.providerList)
        val stationItems = viewModel.stationItems
        // While loading, one placeholder row stands in for all station rows.
        if (state == LoadState.PROGRESS) {
            items.add(TaggedItem(WeatherItemType.TYPE_LOADING))
        } else if (state == LoadState.ERROR) {
            // The error layout has no mapPage header, which is why the click handlers count
            // station rows from the end of the providers.
            items.addAll(stationItems)
            items.add(viewModel.addStationItem)
            items.add(
                    ErrorButtonItem(
                            LocaleManager.getString("Retry"),
                            LocaleManager.getString("Error")))
        } else {
            if (viewModel.stationItems.isEmpty()) {
                items.add(viewModel.addStationItem)
            } else {
                items.add(viewModel.mapPage)
                items.addAll(stationItems)
                items.add(viewModel.addStationItem)
            }
        }
        itemAdapter.notifyDataSetChanged()
    }
}
