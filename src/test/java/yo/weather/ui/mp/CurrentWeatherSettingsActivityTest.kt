/*
 * Opens the weather settings page and follows the intent its current-provider row starts into a
 * Robolectric-built provider page. There it clicks a row chosen through the view model's provider
 * list. Back brings up a dialog whose positive button is pressed. Once the page is finishing, the
 * stored providers for both requests are checked. The weather page is then handed the result, and
 * its rows are read back.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ui3.ViewIds
import app.weather.settings.CurrentWeatherSettingsViewModel
import app.weather2.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsPages
import yo.host.ui.options.WeatherSettingsActivity
import yo.ui.view.PropertyView

/**
 * The current weather provider page as the weather page opens it: Rallelix picked there offers its
 * forecast too; a yes stores both providers, and the weather page shows them once the page closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class CurrentWeatherSettingsActivityTest {
    @Test
    fun rallelixPickedWithItsForecastIsStoredAndShown() {
        val weather = SettingsPages.open("weather").get() as WeatherSettingsActivity
        val currentRow = weather.findViewById<PropertyView>(R.id.current_provider_property)
        currentRow.performClick()
        // The shadow records this intent rather than launching it. It is used both to build the
        // provider page and later to deliver that page's result.
        val toCurrent = shadowOf(weather).nextStartedActivity
        val page = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, toCurrent).setup().get()
        val model = ViewModelProvider(page)[CurrentWeatherSettingsViewModel::class.java]
        val list = page.findViewById<RecyclerView>(ViewIds.recyclerView)
        // A RecyclerView has no view holders until it is measured and laid out, so it gets an
        // exact 480 by 1600 size. Without this, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        val rallelix = model.providerList.indexOfFirst { it.id == "rallelix" }
        // Rows are offset by one from the provider list because the adapter's first row is not a
        // provider. For example, the provider at index 2 is at position 3.
        list.findViewHolderForAdapterPosition(1 + rallelix)!!.itemView.performClick()
        assertEquals("rallelix", model.currentProvider)

        // Back opens the forecast offer dialog instead of finishing at once.
        page.onBackPressed()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main looper until the page is finishing, with 5000 as the limit.
        AppStart.runMainLooper(5000) { page.isFinishing }
        assertTrue(page.isFinishing)
        assertEquals("rallelix", AppSettings.getProviderIdForRequest("current"))
        assertEquals("rallelix", AppSettings.getProviderIdForRequest("forecast"))

        // Passes result code 0 with no data, so the summaries checked next can only come from the
        // stored settings.
        shadowOf(weather).receiveResult(toCurrent, 0, null)
        assertEquals(AppSettings.getProviderName("rallelix"), currentRow.summary.text.toString())
        assertEquals(AppSettings.getProviderName("rallelix"), weather.findViewById<PropertyView>(R.id.forecast_provider_property).summary.text.toString())
    }
}
