package app.location3

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.activity.BaseFragment
import app.common.CommonLayoutIds
import app.intents.IntentFactory
import app.location.ui.LocationPropertiesViewModel
import navigation.ActivityResultEvent
import app.resources.LayoutIds
import app.resources.ViewIds
import controller.ControllerArguments
import app.ui.StationTitleFormatter
import ui.ViewUtils
import rs.lib.mp.ui.ChoiceItem

/**
 * Location properties content with the weather station list.
 *
 * Forwards list taps and navigation events between the list and LocationPropertiesViewModel.
 */
class LocationPropertiesFragment2 : BaseFragment() {
    private lateinit var viewModel: LocationPropertiesViewModel
    private var adapter: LocationAdapter? = null
    /**
     * Held as a fixed reference so that removeObserver gets the same instance that addObserver
     * received.
     */
    private val stateObserver: (ActivityResultEvent?) -> Unit = { e -> invokeCallback(e)}
    private val callback: (ActivityResultEvent?) -> Unit = { e -> launchTarget(e)}

    private val itemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        handleItemClick(position)
    }

    init {
        logTag = "WeatherPropertiesFragment"
    }

    /** Return the weather station list from the inflated properties layout. */
    private fun getListView(): ListView {
        return requireView().findViewById(ViewIds.list)
    }

    /** Start the activity requested by a navigation event; request codes 13 and 14 open different screens. */
    private fun launchTarget(e: ActivityResultEvent?) {
        val event = checkNotNull(e)
        // A missing arguments object is replaced by an empty ControllerArguments.
        val args = event.arguments ?: ControllerArguments()
        // Request codes other than 13 and 14 are ignored.
        when (event.requestCode) {
            // The request code passed here comes back through onActivityResult to the view model.
            13 -> startActivityForResult(IntentFactory.createIntent(args), 13)

            14 -> startActivityForResult(IntentFactory.createAlternateIntent(args), 14)
        }
    }

    /** Ask the shared view model to process a result returned from a started activity. */
    private fun handleActivityResult(requestCode: Int) {
        viewModel.onResultReceived(requestCode)
    }

    /** Forward list taps to the view model. */
    private fun handleItemClick(position: Int) {
        viewModel.onWeatherItemClick(position)
    }

    /** Forward view-model events into the fragment callback. */
    private fun invokeCallback(event: ActivityResultEvent?) {
        callback(checkNotNull(event))
    }

    /** Populate the current-location title and weather station rows from the view model. */
    private fun bindList(view: ViewGroup) {
        val context = requireActivity()

        // Location Details:
        val titleView = view.findViewById<TextView>(ViewIds.title)
        val currentLocation = viewModel.currentLocation
        titleView.text = currentLocation.name
        ViewUtils.setEnabled(titleView, false)

        // The items are read once at bind time; later changes show only after the list is bound
        // again.
        val items = viewModel.itemsSignal.getValue()
        val choiceItems = items.map { item ->
            val obj = ChoiceItem(item.id, item.title)
            // Rows with weather data use the station title as subtitle; other rows use the item
            // summary.
            obj.subtitle = if (item.weather != null) {
                StationTitleFormatter.buildStationTitle(checkNotNull(item.weather))
            } else {
                item.summary
            }
            obj
        }
        val adapter = LocationAdapter(context, CommonLayoutIds.listItem, choiceItems)
        this.adapter = adapter

        val listView = getListView()
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
    }

    /** Forward Android activity results to the shared view model. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the request code is forwarded; resultCode and data are ignored.
        handleActivityResult(requestCode)
    }

    /** Remove the navigation observer before the fragment view is destroyed. */
    override fun onDestroyView() {
        // The observer is removed here because onViewCreated adds it again for each new view.
        viewModel.navigationEvent.disconnectFunction(stateObserver)
        super.onDestroyView()
    }

    /** Connect the view model's navigation events and bind the list. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model is scoped to the parent fragment, so it is shared with the parent.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(LocationPropertiesViewModel::class.java)
        viewModel.navigationEvent.connectFunction(stateObserver)
        bindList(view as ViewGroup)
    }

    /** Inflate the weather properties content layout. */
    override fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.weatherProperties, container, false) as ViewGroup
        return view
    }

    companion object {
        /** Create the properties content fragment for the given location id. */
        fun newInstance(id: String?): LocationPropertiesFragment2 {
            val fragment = LocationPropertiesFragment2()

            val args = Bundle()
            // The id may be null; it is stored under "extra_location_id".
            args.putString("extra_location_id", id)
            fragment.setArguments(args)

            return fragment
        }
    }
}
