/*
 * Hosts a provider settings screen whose list, title and confirmation flow are all driven by
 * ForecastSettingsViewModel. Setup installs the view model's confirm and applied hooks, binds the
 * window title to its title signal, hands it the intent extras, and fills a vertical list from its
 * items. A list tap is mapped by index back to a ProviderItem and passed to the view model. A
 * DeniedEvent opens a Yes/No dialog that resets or keeps the location. Back first asks the view
 * model to apply, and the applied hook closes the screen.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.FragmentHostActivity
import app.locale.LocaleManager
import controller.ControllerArguments
import app.ui3.LayoutIds
import app.ui3.ProviderItemAdapter
import app.ui3.ViewIds
import app.util.BundleUtils
import app.weather.settings.ForecastSettingsViewModel
import app.weather.settings.ProviderItem
import app.ui.DeniedEvent
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : FragmentHostActivity(YoModel.buildAsyncAccess()) {
    /**
     * Held in a field so the same reference is given to addListener in onInitHost and to
     * removeListener in onBeforeDestroy.
     */
    private val titleObserver = ::updateTitle

    private lateinit var viewModel: ForecastSettingsViewModel
    private lateinit var recyclerView: RecyclerView

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun onStateChanged(state: DeniedEvent) {
        showConfirmDialog(state)
    }

    private fun onFinishRequested() {
        finish()
    }

    private fun onItemSelected(i: Int) {
        // The index refers to viewModel.items, the same list handed to the adapter, and the cast
        // throws if that entry is not a ProviderItem.
        val item = viewModel.items[i] as ProviderItem
        viewModel.onItemSelected(item)
    }

    private fun updateTitle(title: String?) {
        setTitle(title)
    }

    private fun showConfirmDialog(state: DeniedEvent) {
        val builder = AlertDialog.Builder(this).apply {
            setMessage(state.message)
            // Yes answers with onResetLocation and No with onKeepLocation, and the labels are
            // looked up through LocaleManager.
            setPositiveButton(LocaleManager.getString("Yes"), ::onConfirmClicked)
            setNegativeButton(LocaleManager.getString("No"), ::onCancelClicked)
        }

        val dialog = builder.create()
        dialog.show()
    }

    private fun onConfirmClicked(dialog: DialogInterface, i: Int) {
        viewModel.onResetLocation()
    }

    private fun onCancelClicked(dialog: DialogInterface, i: Int) {
        viewModel.onKeepLocation()
    }

    override fun onInitHost(bundle: Bundle?) {
        setContentView(LayoutIds.FORECAST_SETTINGS)
        val toolbar = findViewById<Toolbar>(ViewIds.TOOLBAR)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(::onNavigationClick)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this).get(ForecastSettingsViewModel::class.java)
        // The view model reaches this activity only through these hooks: a DeniedEvent opens the
        // confirm dialog, and the applied hook finishes the activity.
        viewModel.confirmRequest = {state -> onStateChanged(state) }
        viewModel.appliedCallback = fun() { onFinishRequested() }
        viewModel.title.addListener(titleObserver)

        val extras = intent.extras

        // All extras are converted to a map for ControllerArguments, and when the intent has no
        // extras the view model receives null.
        viewModel.applyArguments(if (extras != null) ControllerArguments(BundleUtils.toMap(extras)) else null)
        recyclerView = findViewById(ViewIds.CONTENT)
        recyclerView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))

        val adapter = ProviderItemAdapter()
        recyclerView.setAdapter(adapter)
        adapter.addStations(viewModel.items)
        // Selection reports an adapter position, which onItemSelected turns back into a view model
        // item.
        adapter.onSelectionChanged = ::onItemSelected
    }

    override fun onBeforeDestroy() {
        viewModel.title.removeListener(titleObserver)
    }

    public override fun onBackPressed() {
        // The isInitialized check keeps back from touching viewModel before onInitHost has
        // assigned it; when apply() returns true the press is consumed and closing is left to
        // appliedCallback.
        if (::viewModel.isInitialized && viewModel.apply()) {
            return
        }

        super.onBackPressed()
    }
}
