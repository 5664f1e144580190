/*
 * Lists a location's weather settings and lets the user open one of them, driven by
 * WeatherSettingsViewModel2. The view model pushes the app name into the title, and its list of
 * PropertyViewState into a newly built adapter. It asks for navigation through onActivityOpen,
 * which starts an activity for result with an intent built per request code. When that activity
 * returns, the view model is refreshed and can push an updated list. Observers and the navigation
 * callback are registered before onLocationChanged, so the first emissions reach the screen. The
 * view model is stopped when the activity is destroyed.
 */
package yo.host.ui.options

import app.location3.LocationAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.common.CommonLayoutIds
import app.host.Host
import app.activity.FragmentHostActivity
import app.intents.IntentFactory
import navigation.ActivityResultEvent
import rs.lib.mp.ui.ChoiceItem
import app.ui.StationTitleFormatter
import app.weather.settings.PropertyViewState
import app.weather.settings.WeatherSettingsViewModel2
import yo.app.R

class LocationWeatherSettingsActivity : FragmentHostActivity(Host.instance) {
    private lateinit var viewModel: WeatherSettingsViewModel2
    private lateinit var adapter: LocationAdapter
    /**
     * Created once and reattached on every rebuild of the adapter. A tap passes only the row
     * position to viewModel.openItem.
     */
    private val itemClickListener: AdapterView.OnItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long -> onItemSelected(this, parent, view, position, id) }

    private fun startRequestedActivity(o: ActivityResultEvent) {
        lateinit var intent: Intent
        // Request code 1 builds the intent with createIntent and 2 with createAlternateIntent; any
        // other code throws. The same code is passed to startActivityForResult.
        when (o.requestCode) {
            1 -> {
                intent = IntentFactory.createIntent(o.arguments)
            }
            2 -> {
                intent = IntentFactory.createAlternateIntent(o.arguments)
            }
            else -> {
                throw IllegalArgumentException("Unexpected code " + o.requestCode)
            }
        }
        startActivityForResult(intent, o.requestCode)
    }

    private val listView: ListView
        get() = findViewById(R.id.list)

    private fun showLocations(list: List<PropertyViewState>) {
        val items = ArrayList<ChoiceItem>(list.size)
        for (propertyViewState in list) {
            // Each row is keyed by its id as a string, for example id 3 gives "3", with the text
            // as its title.
            val item = ChoiceItem(propertyViewState.id.toString(), propertyViewState.text.toString())
            // Only the row with id 0 can show a station title, and only when the view model has a
            // station; otherwise every row shows its s value as the subtitle.
            val title = if (propertyViewState.id == 0) {
                if (viewModel.getStation() != null) StationTitleFormatter.buildStationTitle(checkNotNull(viewModel.getStation())) else propertyViewState.s
            } else {
                propertyViewState.s
            }
            item.subtitle = title
            items.add(item)
        }
        // A new adapter replaces the old one on each emission, so the list always shows the latest
        // full set.
        adapter = LocationAdapter(this, CommonLayoutIds.listItem, items)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
    }

    override fun onInitHost(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_weather_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackClicked(this, it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get((WeatherSettingsViewModel2::class.java))
        viewModel.getAppName().observe { applyTitle(this, it) }
        viewModel.getTitle().observe { applyLocations(this, it) }
        viewModel.onActivityOpen = {handleNavigation(this, it)}
        viewModel.onLocationChanged()
    }

    override fun onBeforeDestroy() {
        viewModel.onStop()
        super.onBeforeDestroy()
    }

    /**
     * These helpers take the activity explicitly and forward to its instance members.
     */
    companion object {
        private fun onBackClicked(o: LocationWeatherSettingsActivity, it: View) {
            o.onBackPressed()
        }

        private fun applyTitle(o: LocationWeatherSettingsActivity, value: String) {
            o.title = value
        }

        private fun applyLocations(o: LocationWeatherSettingsActivity, list: List<PropertyViewState>) {
            o.showLocations(list)
        }

        private fun handleNavigation(o: LocationWeatherSettingsActivity, it: ActivityResultEvent) {
            o.startRequestedActivity(it)
        }

        private fun onItemSelected(o: LocationWeatherSettingsActivity, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            o.viewModel.openItem(position)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive before the host is ready are ignored entirely, including the
        // superclass call. Otherwise the view model refreshes so the list reflects changes made in
        // the started activity.
        if (!isReady()) return
        viewModel.refresh()
        super.onActivityResult(requestCode, resultCode, data)
    }
}
