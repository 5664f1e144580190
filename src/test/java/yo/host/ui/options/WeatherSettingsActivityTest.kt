/*
 * Walks three screens by taking each started intent from the screen before and building the next
 * activity with it, so every screen gets the extras its caller put in. Results are handed back by
 * hand with receiveResult, which makes the earlier screens refresh before their rows are read
 * again. AppSettings and LocationCache are the shared state, and checking both shows the pick
 * landed on the location only.
 */
package yo.host.ui.options

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.location2.LocationCache
import app.ui3.ViewIds
import app.resources.ViewIds as RowIds
import app.weather2.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication
import yo.ui.view.PropertyView
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

/**
 * The weather page as Settings opens it, and its location row: the location's own page lists its
 * current and forecast providers by name; a forecast provider picked there is stored on the
 * location alone, and both pages show it once the picker returns.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class WeatherSettingsActivityTest {
    @Test
    fun aForecastProviderPickedForTheLocationIsStoredOnIt() {
        val weather = SettingsPages.open("weather").get() as WeatherSettingsActivity
        val locationRow = weather.findViewById<PropertyView>(R.id.location_provider_property)
        assertEquals("Default", locationRow.summary.text.toString())
        // Read before any change, so the last check can show the global forecast choice stayed as
        // it was.
        val globalForecast = AppSettings.getProviderIdForRequest("forecast")

        locationRow.performClick()
        val toLocation = shadowOf(weather).nextStartedActivity
        val location = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java, toLocation).setup().get()
        fun subtitles(): List<String> {
            val list = location.findViewById<ListView>(R.id.list)
            // With no view to reuse, getView builds a fresh row for each position; per the check
            // below, position 0 holds the current provider and position 1 the forecast one.
            return (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(RowIds.subtitle).text.toString() }
        }
        assertEquals(listOf(AppSettings.getProviderName(AppSettings.getDefaultProvider("current")), AppSettings.getProviderName(AppSettings.getDefaultProvider("forecast"))), subtitles())

        location.findViewById<ListView>(R.id.list).performItemClick(null, 1, 1)
        val toForecast = shadowOf(location).nextStartedActivity
        val forecast = Robolectric.buildActivity(ForecastWeatherSettingsActivity::class.java, toForecast).setup().get()
        val providers = forecast.findViewById<RecyclerView>(ViewIds.CONTENT)
        // A RecyclerView makes no view holders until it is measured and laid out, so without these
        // two calls the lookup below returns null.
        providers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        providers.layout(0, 0, 480, 800)
        // Rows follow a leading "default" entry and then forecastProviderIds, so a provider at
        // index 1 of that list sits at adapter position 2.
        providers.findViewHolderForAdapterPosition((listOf("default") + AppSettings.forecastProviderIds).indexOf("rallelix"))!!.itemView.performClick()
        forecast.onBackPressed()
        assertTrue(forecast.isFinishing)
        val locationId = toForecast.getStringExtra("extra_location_id")!!
        assertEquals("rallelix", LocationCache.get(locationId).getProviderId("forecast"))
        assertEquals(globalForecast, AppSettings.getProviderIdForRequest("forecast"))

        shadowOf(location).receiveResult(toForecast, 0, null)
        assertEquals(AppSettings.getProviderName("rallelix"), subtitles()[1])
        location.onBackPressed()
        shadowOf(weather).receiveResult(toLocation, 0, null)
        // The condition is never true, so the wait runs its full second and lets main-looper work
        // started by the result finish first.
        AppStart.runMainLooper(1000) { false }
        assertTrue(locationRow.summary.text.toString(), locationRow.summary.text.endsWith(" / " + AppSettings.getProviderName("rallelix")))
    }
}
