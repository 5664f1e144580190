/*
 * Lists every alert of a report for the location given by the abstractId extra. Setup mirrors the
 * detail screen: toolbar, WeatherAlertsViewModel, title, area name from summaryData, then a report
 * listener that captures the list view and abstractId before loadAlerts is called. Each non-null
 * report replaces the list adapter with a new AlertListAdapter that binds alerts in sortedAlerts
 * order. Tapping an item that has details opens WeatherAlertActivity with the abstractId and that
 * alert's id. SpacingDecoration adds a bottom gap under each item except the last.
 */
package yo.weather.ui.mp

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.ViewUtils
import app.activity.FragmentHostActivity
import app.device.info.DeviceUtils
import app.ui3.AlertViewBinder
import app.ui3.LayoutIds
import app.ui3.SourceInfoBinder
import app.ui3.ViewIds
import app.weather.alert.AlertReport
import app.weather.alert.WeatherAlert
import app.weather.settings.WeatherAlertItem
import app.weather.settings.WeatherAlertsViewModel
import yo.lib.mp.model.YoModel

class WeatherAlertListActivity : FragmentHostActivity(YoModel.buildAsyncAccess()) {
    // Set once the host is being destroyed, so late report updates are ignored
    private var paused = false

    private lateinit var viewModel: WeatherAlertsViewModel
    // Kept so onBeforeDestroy can disconnect it from the view model, which outlives a recreation
    private lateinit var reportListener: (AlertReport?) -> Unit


    /**
     * A null report still updates the source info but keeps the current adapter, so the previous
     * list stays visible.
     */
    private fun onAlertReportChanged(recyclerView: RecyclerView, abstractId: String, alertReport: AlertReport?) {
        if (paused) {
            return
        }

        SourceInfoBinder.bindSource(this, alertReport?.provider)
        if (alertReport == null) return
        // A fresh adapter per report replaces the whole list rather than updating items in place.
        recyclerView.setAdapter(AlertListAdapter(alertReport, abstractId))
    }

    private val areaNameView: TextView
        get() {
        return findViewById<TextView>(ViewIds.WEATHER_ALERT_AREA_NAME)
    }

    private fun onAreaNameChange(areaName: String?) {
        // A null name sets empty text; visibility is not changed here.
        areaNameView.setText(areaName)
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    override fun onInitHost(bundle: Bundle?) {
        setContentView(LayoutIds.ALERT_LIST_LAYOUT)

        val abstractId = intent.getStringExtra("abstractId") as String
        val toolbar = findViewById<Toolbar>(ViewIds.TOOLBAR)
        this.setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener {
            onNavigationClick(it)
        }

        val actionBar = this.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(WeatherAlertsViewModel::class.java)

        setTitle(viewModel.title)

        // Visibility is decided once from the initial summary; later changes only update the text
        // through onAreaNameChange.
        ViewUtils.setVisible(areaNameView, viewModel.summaryData.value != null)
        areaNameView.text = viewModel.summaryData.value
        viewModel.summaryData.addObserver(::onAreaNameChange)
        val alertsView = findViewById<RecyclerView>(ViewIds.CONTENT)

        alertsView.layoutManager = LinearLayoutManager(this)
        // Spacing is converted from dp to pixels before being stored in the decoration.
        alertsView.addItemDecoration(SpacingDecoration(DeviceUtils.dpToPx(0)))

        // The lambda captures alertsView and abstractId, so each report is bound to this list and
        // this location.
        reportListener = { alertReport -> onAlertReportChanged(alertsView, abstractId, alertReport) }
        viewModel.alertReportData.connectFunction(reportListener)

        viewModel.loadAlerts(abstractId)
    }

    override fun onBeforeDestroy() {
        paused = true
        viewModel.summaryData.removeObserver(::onAreaNameChange)
        viewModel.alertReportData.disconnectFunction(reportListener)
    }

    companion object

    class SpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        /**
         * With 3 items, positions 0 and 1 get a bottom offset of spacing and position 2 gets none;
         * no offset is set while the list has no adapter.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val adapter = parent.getAdapter()
            if (adapter == null) return
            val position = parent.getChildAdapterPosition(view)
            if (position == (adapter.getItemCount() - 1)) {
                return
            }

            outRect.top = 0
            outRect.bottom = spacing
        }
    }

    public class AlertViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    public class AlertListAdapter(
        private val alertReport: AlertReport,
        private val abstractId: String
    ) : RecyclerView.Adapter<AlertViewHolder>() {

        /**
         * Counted from alerts while bindItem reads sortedAlerts at the same position, so both
         * lists must have the same length.
         */
        public override fun getItemCount(): Int {return alertReport.alerts.size
        }

        private fun onAlertItemClick(alert: WeatherAlert, holder: AlertViewHolder, view: View) {
            val intent = Intent(view.context, WeatherAlertActivity::class.java)
            intent.putExtra("abstractId", abstractId)
            intent.putExtra("alertId", alert.id)
            // The intent carries the adapter's abstractId together with the tapped alert's id, the
            // two extras WeatherAlertActivity requires.
            holder.itemView.context.startActivity(intent)
        }

        private fun bindItem(holder: AlertViewHolder, position: Int) {
            val itemView = holder.itemView
            val alert = alertReport.sortedAlerts.get(position)
            val item = WeatherAlertItem(alert)

            val expandIcon = itemView.findViewById<ImageView>(ViewIds.ALERT_EXPAND)
            ViewUtils.setVisible(expandIcon, item.hasDetails())
            // The listener is cleared for items without details because a recycled holder would
            // otherwise keep the click listener of an earlier item.
            if (item.hasDetails()) {
                holder.itemView.setOnClickListener { view ->
                    onAlertItemClick(alert, holder, view)
                }
            } else {
                holder.itemView.setOnClickListener(null)
            }

            AlertViewBinder.bind(itemView, item)
            val summaryView = itemView.findViewById<TextView>(ViewIds.ALERT_SUMMARY)
            // The summary view is shown only when the alert has a summary.
            summaryView.setVisibility(if (alert.summary != null) View.VISIBLE else View.GONE)
            val summary = alert.summary
            if (summary != null) {
                summaryView.setText(summary)
            }
        }

        public override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AlertViewHolder {
            // Inflated with attachToRoot false because RecyclerView attaches item views itself.
            return AlertViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.ALERT_LIST_ITEM, viewGroup, false))
        }

        public override fun onBindViewHolder(viewHolder: AlertViewHolder, i: Int) {
            bindItem(viewHolder, i)
        }
    }
}
