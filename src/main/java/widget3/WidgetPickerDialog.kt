/*
 * Bottom sheet that lists the available home screen widgets and reports the chosen one.
 * onCreateDialog opens the sheet fully expanded, onCreateView inflates the list container, and
 * onViewCreated fills the RecyclerView with WidgetAdapter rows built by createItems. A row click
 * dismisses the sheet and then passes the item to listener, which the host sets and which is
 * cleared in onDestroy.
 */
package widget3

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import device.DeviceInfo
import app.locale.LocaleManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import yo.app.R
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

class WidgetPickerDialog : BottomSheetDialogFragment() {
    /**
     * Set by the host to receive the picked item; while it is null, picks are ignored.
     */
    var listener: ((WidgetItem) -> Unit)? = null

    /**
     * Looked up on every read through requireView, which throws IllegalStateException when the
     * fragment has no view, so this may be read only while the view exists.
     */
    private val titleView: TextView get() = requireView().findViewById(R.id.title)

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }

    private fun onItemSelected(item: WidgetItem) {
        // Dismisses before calling the listener, so the listener runs with the sheet already
        // closing.
        dismiss()
        listener?.invoke(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // apply sets the listener before the adapter is attached, so every holder the adapter
        // creates receives it.
        listView.adapter = WidgetAdapter(createItems()).apply {
            setListener { onItemSelected(it) }
        }
        titleView.text = LocaleManager.getString("Widgets")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        if (d is BottomSheetDialog) {
            if (DeviceInfo.isTablet()) {
                // On tablets the sheet is capped at half the screen height: a screen 2000 px tall
                // gives a 1000 px cap.
                d.behavior.maxHeight = resources.displayMetrics.heightPixels / 2
            }
            // With skipCollapsed and an expanded starting state, the sheet opens fully and hides
            // on a downward drag rather than stopping half open.
            d.behavior.skipCollapsed = true
            d.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return d
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.widget_preview_list_container, container, false)
    }

    private val listView: RecyclerView get() = requireView().findViewById(R.id.list)

    companion object {
        // List order is display order. Titles go through LocaleManager, and each entry pairs a
        // provider class with its configuration activity and preview layout.
        fun createItems(): List<WidgetItem> {
            val items = ArrayList<WidgetItem>()
            items.add(WidgetItem(R.drawable.nano_widget_preview, LocaleManager.getString("Small"), NanoWidgetProvider::class.java, NanoWidgetConfigurationActivity::class.java, R.layout.nano_widget_preview))
            items.add(WidgetItem(R.drawable.mini_widget_preview, LocaleManager.getString("Medium"), MiniWidgetProvider::class.java, MiniWidgetConfigurationActivity::class.java, R.layout.mini_widget_preview))
            items.add(WidgetItem(R.drawable.forecast_widget_preview, LocaleManager.getString("Forecast"), ForecastWidgetProvider::class.java, ForecastWidgetConfigurationActivity::class.java, R.layout.forecast_widget_preview))
            items.add(WidgetItem(R.drawable.inspector_widget_preview, LocaleManager.getString("Inspector"), InspectorWidgetProvider::class.java, InspectorWidgetConfigurationActivity::class.java, R.layout.inspector_widget_preview))
            items.add(WidgetItem(R.drawable.clock_widget_preview, LocaleManager.getString("Clock"), ClockWidgetProvider::class.java, ClockWidgetConfigurationActivity::class.java, R.layout.clock_widget_preview))
            items.add(WidgetItem(R.drawable.clock_small_widget_preview, LocaleManager.getString("Small clock"), ClockSmallWidgetProvider::class.java, ClockSmallWidgetConfigurationActivity::class.java, R.layout.clock_small_widget_preview))
            return items
        }

    }

}
