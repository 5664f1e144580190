/*
 * Hosts the weather settings screen and mirrors WeatherSettingsViewModel state into its views.
 * Each property or switch state carries an id, which getProviderPropertyId maps to a view that is
 * then refilled with text, summary, enabled flag and visibility. User actions go back to the view
 * model: property clicks, switch hints and dialog answers. View model events open the current,
 * forecast or location settings activity by request code, and the results of those activities are
 * handed back to the view model. A result that arrives before setup is held until onInitHost, and
 * the listeners added there are removed in onBeforeDestroy before the view model is told the view
 * is gone.
 */
package yo.host.ui.options

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import app.host.Host
import app.ui3.CityTitleFormatter
import app.activity.FragmentHostActivity
import app.locale.LocaleManager
import rs.core.event.ObjectEventListener
import rs.core.print
import app.ui.StationTitleFormatter
import ui.ViewUtils
import app.weather.settings.PropertyViewState
import app.weather.settings.WeatherSettingsViewModel
import navigation.ActivityResultEvent
import app.ui.DeniedEvent
import app.ui.items.ParameterItem
import options.SwitchState
import yo.app.R
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

class WeatherSettingsActivity : FragmentHostActivity(Host.instance) {

    /**
     * Becomes true once onInitHost runs; onActivityResult uses it to decide whether to hold a
     * result.
     */
    private var created = false
    /**
     * -1 means no held result; any other value is the request code to replay after setup.
     */
    private var pendingRequestCode = -1
    private lateinit var viewModel: WeatherSettingsViewModel

    /**
     * Shared by the current, forecast and summary sections; the id in each state picks the view to
     * update.
     */
    private val propertyListener = object : ObjectEventListener<PropertyViewState> {
        override fun onEvent(value: PropertyViewState) {
            updateProperty(value)
        }
    }

    /**
     * Shared by the water temperature, UV index and rain chance switches, which are told apart by
     * id.
     */
    private val providerListener = object : ObjectEventListener<SwitchState> {
        override fun onEvent(value: SwitchState) {
            updateSwitch(value)
        }
    }

    /**
     * Each event names a request code for the settings screen to open.
     */
    private val dialogListener = object : ObjectEventListener<ActivityResultEvent> {
        override fun onEvent(value: ActivityResultEvent) {
            openSettingsScreen(value)
        }
    }

    private val reportListener = object : ObjectEventListener<ParameterItem> {
        override fun onEvent(value: ParameterItem) {
            updateReportButton(value)
        }
    }

    /**
     * Listeners are attached before viewModel.onViewCreated(), so states emitted during start reach the
     * views.
     */
    override fun onInitHost(bundle: Bundle?) {
        created = true

        setContentView(R.layout.weather_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener { onNavigateUp(this, it) }

        val actionBar = checkNotNull(supportActionBar)
        actionBar.setDisplayHomeAsUpEnabled(true)
        title = LocaleManager.getString("Weather")
        val viewModel = ViewModelProviders.of(this).get(WeatherSettingsViewModel::class.java)
        this.viewModel = viewModel
        viewModel.currentSection.addListener(propertyListener)
        viewModel.forecastSection.addListener(propertyListener)
        viewModel.events.addListener(dialogListener)
        viewModel.locationItem.addListener(reportListener)
        viewModel.waterTempSwitch.addListener(providerListener)
        viewModel.uvIndexSwitch.addListener(providerListener)
        viewModel.rainChanceSwitch.addListener(providerListener)
        viewModel.summarySection.addListener(propertyListener)
        // Dialog callbacks capture this activity; the view model holds them until it is cleared
        // with the activity.
        viewModel.hintListener = {
            handleAlertState(this, it)
        }
        viewModel.confirmListener = {
            handleConfirmState(this, it)
        }
        viewModel.onViewCreated()
        // A result held by onActivityResult is applied now that viewModel is set.
        if (pendingRequestCode != -1) {
            applyRequestCode(pendingRequestCode)
        }
    }

    private fun finishWithResult() {
        // Result code 1 tells the caller that the report button was pressed.
        setResult(1)
        finish()
    }

    override fun onBeforeDestroy() {
        viewModel.currentSection.removeListener(propertyListener)
        viewModel.forecastSection.removeListener(propertyListener)
        viewModel.summarySection.removeListener(propertyListener)

        viewModel.waterTempSwitch.removeListener(providerListener)
        viewModel.uvIndexSwitch.removeListener(providerListener)
        viewModel.rainChanceSwitch.removeListener(providerListener)

        viewModel.events.removeListener(dialogListener)
        viewModel.locationItem.removeListener(reportListener)

        // Listeners are removed first, so nothing the view model emits while shutting down reaches
        // views that are going away.
        viewModel.onViewDestroyed()
        super.onBeforeDestroy()
    }

    private fun updateReportButton(n: ParameterItem) {
        val button = findViewById<Button>(R.id.report_weather_button)
        button.text = n.text
        button.isEnabled = n.enabled
        ViewUtils.setVisible(button, n.visible)
        // Setting the click listener again on each update replaces the old one rather than adding
        // a second.
        button.setOnClickListener { onReportClicked(this, it) }
    }

    private fun updateProperty(v: PropertyViewState) {
        print("WeatherSettingsActivity", "updateProperty: ${v.id}")
        // An unknown id throws IllegalArgumentException from getProviderPropertyId.
        val view = findViewById<PropertyView>(getProviderPropertyId(v.id))
        view.title = v.title
        view.setSummary(getPropertySummary(v))
        view.summary.setMaxLines(3)
        ViewUtils.setVisible(view, v.visible)
        view.setOnClickListener { onPropertyClicked(this, v, it) }
    }

    private fun updateSwitch(e: SwitchState) {
        val ys = findViewById<YoSwitch>(getProviderPropertyId(e.id))
        // Clearing the listener keeps the programmatic isChecked below from calling
        // onSwitchChanged; the new listener captures the latest state e for the hint.
        ys.setOnCheckedChangeListener(null)
        ys.text = e.text
        ys.isEnabled = e.enabled
        ys.setOnCheckedChangeListener(null)
        ys.isChecked = e.isChecked
        ys.setOnCheckedChangeListener { buttonView, isChecked -> onSwitchChanged(this, e, buttonView, isChecked) }
    }

    private fun openSettingsScreen(o: ActivityResultEvent) {
        // Codes 1, 2 and 3 open the current, forecast and location screens, and any other code
        // throws IllegalStateException through error. The same code returns in onActivityResult.
        val intent = when (o.requestCode) {
            1 -> Intent(this, CurrentWeatherSettingsActivity::class.java)
            2 -> Intent(this, ForecastWeatherSettingsActivity::class.java)
            3 -> Intent(this, LocationWeatherSettingsActivity::class.java)
            else -> error("Unexpected state")
        }

        startActivityForResult(intent, o.requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is dropped while the host reports that it is not ready.
        if (!isReady) return

        // Results that arrive before the views are set up are applied in onInitHost
        if (!created) {
            pendingRequestCode = requestCode
            return
        }

        applyRequestCode(requestCode)
    }

    private fun applyRequestCode(i: Int) {
        viewModel.onActivityResult(i)
    }

    private fun getPropertySummary(v: PropertyViewState): CharSequence? {
        val location = viewModel.getCurrentLocation()
        // Id 5, the location row, shows the formatted city title. Id 0, the current provider row,
        // shows the station title when the location has a station and the state's own text
        // otherwise; other ids use v.s.
        if (v.id == 5) {
            return CityTitleFormatter(location).getTitle()
        }
        if (v.id == 0) {
            return if (viewModel.getCurrentLocation().getStation() == null) v.s else {
                val station = checkNotNull(viewModel.getCurrentLocation().getStation())
                StationTitleFormatter.buildStationTitle(station)
            }
        }
        return v.s
    }

    private fun getProviderPropertyId(i: Int): Int {
        // Ids 0, 1 and 5 are property rows; 2 to 4 are switches.
        return when (i) {
            0 -> R.id.current_provider_property
            1 -> R.id.forecast_provider_property
            2 -> R.id.show_water_temperature
            3 -> R.id.show_uv_index
            4 -> R.id.show_rain_chance
            5 -> R.id.location_provider_property
            else -> throw IllegalArgumentException("Unknown id $i")
        }
    }

    companion object {
        /**
         * The companion handlers get the activity explicitly from the lambdas that call them.
         */
        private fun onNavigateUp(activity: WeatherSettingsActivity, view: View) {
            activity.onBackPressed()
        }

        private fun onPropertyClicked(activity: WeatherSettingsActivity, v: PropertyViewState, view: View) {
            activity.viewModel.onPropertyClick(v.id)
        }

        private fun onReportClicked(activity: WeatherSettingsActivity, view: View) {
            activity.finishWithResult()
        }

        private fun onSwitchChanged(activity: WeatherSettingsActivity, e: SwitchState, buttonView: CompoundButton, isChecked: Boolean) {
            // Only touches pass; a checked state set from code, as in updateSwitch, leaves
            // isPressed false and is ignored.
            if (!buttonView.isPressed) return
            activity.viewModel.showParameterHint(isChecked, e)
        }

        private fun handleAlertState(activity: WeatherSettingsActivity, dialogState: DeniedEvent) {
            // The hint dialog's Yes button calls confirmRallelixSwitch, while No and cancel both
            // call onSettingsChanged.
            val message = dialogState.message
            activity.showAlertDialog(message)

        }

        private fun onAlertNo(activity: WeatherSettingsActivity, di: DialogInterface, i: Int) {
            activity.viewModel.onSettingsChanged()
        }

        private fun onAlertYes(activity: WeatherSettingsActivity, di: DialogInterface, i: Int) {
            activity.viewModel.confirmRallelixSwitch()
        }

        private fun onAlertCancel(activity: WeatherSettingsActivity, dialog: DialogInterface) {
            activity.viewModel.onSettingsChanged()
        }

        private fun onConfirmCancel(activity: WeatherSettingsActivity, dialog: DialogInterface) {
            activity.viewModel.refreshSwitches()
        }

        private fun onConfirmYes(activity: WeatherSettingsActivity, dialog: DialogInterface, i: Int) {
            activity.viewModel.reloadWeather()
        }

        private fun onConfirmNo(activity: WeatherSettingsActivity, dialog: DialogInterface, i: Int) {
            activity.viewModel.refreshSwitches()
        }

        private fun handleConfirmState(activity: WeatherSettingsActivity, dialogState: DeniedEvent) {
            // The confirm dialog's Yes button reloads the weather, while No and cancel both call
            // refreshSwitches.
            val message = dialogState.message
            activity.showConfirmDialog(message)
        }
    }

    private fun showConfirmDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        val activity = this
        builder.setPositiveButton(LocaleManager.getString("Yes")) { dialog, i -> onConfirmYes(activity, dialog, i) }
        builder.setNegativeButton(LocaleManager.getString("No")) { dialog, i -> onConfirmNo(activity, dialog, i) }
        // Cancelling by back press or an outside tap counts as No here.
        builder.setOnCancelListener { onConfirmCancel(activity, it) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun showAlertDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        val activity = this
        builder.setPositiveButton(LocaleManager.getString("Yes")) { dialog, i -> onAlertYes(activity, dialog, i) }
        builder.setNegativeButton(LocaleManager.getString("No")) { dialog, i -> onAlertNo(activity, dialog, i) }
        val dialog = builder.create()
        // This cancel listener is set on the built dialog rather than the builder, with the same
        // effect of treating cancel as No.
        dialog.setOnCancelListener { onAlertCancel(activity, it) }
        dialog.show()
    }
}
