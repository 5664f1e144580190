/*
 * Shows the details of one weather alert, chosen by the abstractId and alertId intent extras.
 * Setup configures the toolbar, takes the WeatherAlertsController view model, sets the title,
 * shows the current subtitle, subscribes to subtitleSignal and loadSignal, and only then calls
 * loadAlert. Each report from loadSignal rebinds the source info, then wraps the view model's
 * selected alert in a WeatherAlertItem to fill the card, the header and a sorted line list.
 * onBeforeDestroy sets paused and unsubscribes both listeners.
 */
package yo.weather.ui.mp

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider
import ui.ViewUtils
import app.activity.FragmentHostActivity
import app.ui3.AlertViewBinder
import app.ui3.LayoutIds
import app.ui3.SourceInfoBinder
import app.ui3.ViewIds
import app.weather.alert.AlertReport
import app.weather.settings.WeatherAlertItem
import app.weather.settings.WeatherAlertsController
import yo.lib.mp.model.YoModel

class WeatherAlertActivity : FragmentHostActivity(YoModel.buildAsyncAccess()) {
    // Set once the host is being destroyed, so late report updates are ignored
    private var paused = false

    private lateinit var viewModel: WeatherAlertsController

    /**
     * Source info is bound for every report, null included; without a selected alert nothing else
     * on screen changes.
     */
    private fun onAlertReportChanged(alertReport: AlertReport?) {
        if (paused) {
            return
        }

        SourceInfoBinder.bindSource(this, alertReport?.provider)
        val selectedAlert = viewModel.selectedAlert ?: return
        val item = WeatherAlertItem(selectedAlert)
        val cardView = findViewById<CardView>(ViewIds.ALERT_CARD)
        bindAlertCard(item, cardView)

        val headerView = findViewById<TextView>(ViewIds.ALERT_HEADER)
        val alertTitle = item.getAlertTitle()

        // The header is hidden when the item has no title, and its text is set to an empty string
        // so stale text is not kept.
        val hasAlertTitle = alertTitle != null
        headerView.setVisibility(if (hasAlertTitle) View.VISIBLE else View.GONE)
        headerView.setText(alertTitle ?: "")

        val providerView = findViewById<TextView>(ViewIds.ALERT_TITLE)
        // Lines are sorted in natural order and joined, so ["B", "A"] shows as "A, B"; the view is
        // hidden when there are no lines.
        val lines = item.getAlertLines()?.sorted()
        ViewUtils.setVisible(providerView, lines != null)
        if (lines != null) {
            providerView.setText(lines.joinToString(", "))
        }
    }

    private fun bindAlertCard(item: WeatherAlertItem, view: View) {
        // Callers must have a selected alert, which onAlertReportChanged checks before calling
        // this.
        val selectedAlert = viewModel.selectedAlert ?: error("Required value was null.")

        val headlineView = view.findViewById<TextView>(ViewIds.ALERT_INSTRUCTION)
        val instructions = selectedAlert.instruction
        val hasInstructions = instructions != null
        // The instruction view collapses with GONE when the alert has none.
        headlineView.setVisibility(if (hasInstructions) View.VISIBLE else View.GONE)
        headlineView.setText(instructions ?: "")

        AlertViewBinder.bind(view, item)

        // The summary is only shown for alerts without a description
        if (selectedAlert.description != null) {
            return
        }

        // With no description, the summary view is shown only when a summary exists, otherwise it
        // is hidden.
        val summaryView = view.findViewById<TextView>(ViewIds.ALERT_SUMMARY)
        val summary = selectedAlert.summary
        val hasSummary = summary != null
        summaryView.setVisibility(if (hasSummary) View.VISIBLE else View.GONE)
        if (summary != null) {
            summaryView.setText(summary)
        }
    }

    /**
     * Looked up on every access rather than cached in a field.
     */
    private val areaNameView: TextView
        get() {return findViewById<TextView>(ViewIds.WEATHER_ALERT_AREA_NAME)
        }

    private fun updateAreaName() {
        // Reads the signal's current value, so it serves both the first display and every later
        // change.
        val areaName = viewModel.subtitleSignal.value

        ViewUtils.setVisible(areaNameView, areaName != null)
        if (areaName != null) {
            areaNameView.setText(areaName)
        }
    }

    /**
     * The passed value is ignored; updateAreaName rereads the signal.
     */
    private fun onAreaNameChange(areaName: String?) {
        updateAreaName()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    override fun onInitHost(bundle: Bundle?) {
        setContentView(LayoutIds.ALERT_LAYOUT)
        // Both casts throw if the extra is missing, so the activity must be started with both ids.
        val abstractId = intent.getStringExtra("abstractId") as String
        val alertId = intent.getStringExtra("alertId") as String

        val toolbar = findViewById<Toolbar>(ViewIds.TOOLBAR)
        this.setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }

        val actionBar = this.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(WeatherAlertsController::class.java)

        setTitle(viewModel.title)

        // Called before observing so the subtitle already present is shown immediately.
        updateAreaName()
        viewModel.subtitleSignal.addObserver(::onAreaNameChange)
        viewModel.loadSignal.connectFunction<AlertReport?>(::onAlertReportChanged)

        // Listeners are connected first, so the report produced by this load reaches
        // onAlertReportChanged.
        viewModel.loadAlert(abstractId, alertId)
    }

    override fun onBeforeDestroy() {
        // Set before disconnecting, so a report delivered while teardown runs is dropped by
        // onAlertReportChanged.
        paused = true
        viewModel.subtitleSignal.removeObserver(::onAreaNameChange)
        viewModel.loadSignal.disconnectFunction<AlertReport?>(::onAlertReportChanged)
    }

    companion object
}
