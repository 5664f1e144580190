/*
 * Drives the weather settings flow end to end under Robolectric. Station and current-weather JSON
 * are written into a temporary folder that a LocalServer serves, and the app's requests are
 * pointed at that server. The test goes from the weather page's current-provider row into
 * CurrentWeatherSettingsActivity and waits for the view model's station list to leave
 * LoadState.PROGRESS. It then checks the private station's row and its request count, taps EGTK,
 * goes back, and checks both the home location's stored station and the first page's summary.
 */
package yo.weather.ui.mp

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.location2.LocationCache
import app.model.StoreConfig
import app.ui3.ProviderItemAdapter
import app.ui3.ViewIds
import app.weather.settings.CurrentWeatherSettingsViewModel
import app.weather.settings.StationItem
import loading.LoadState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsPages
import yo.host.ui.options.WeatherSettingsActivity
import yo.lib.mp.model.YoModel
import yo.ui.view.PropertyView
import java.time.Instant

/**
 * Station weather as the weather page opens it: the current weather page lists the stations the
 * server stand-in gives near the location, a private station's row with the weather the server
 * gives for it; the one tapped is stored on the location, and the weather page shows it as the
 * location's current weather source.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class StationWeatherTest {
    /**
     * Holds the JSON files the local server answers from; each test gets a new empty folder.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Nullable so tearDown still works when a test fails before the server has started.
     */
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        // The domain override is cleared before the server closes, so later tests in the same run
        // do not send requests to a closed server.
        AppOptions.setDomainOverride(null)
        server?.close()
    }

    /**
     * Gives the RecyclerView a fixed 480 x 2400 px size and lays it out. With no window it gets no
     * layout pass, so it binds no view holders and findViewHolderForAdapterPosition would return
     * null.
     */
    private fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2400)
    }

    @Test
    fun aStationTappedIsStoredOnTheLocation() {
        // Two stations, so the one that gets stored (EGTK) differs from the one whose weather row
        // is checked.
        folder.root.resolve("station_list.json").writeText(
            """{"station": [{"id": "EGTK", "name": "Oxford Kidlington", "type": "metar", "provider": "metar",
               "latitude": 51.84, "longitude": -1.32, "distance": 9000},
              {"id": "pws:IKESTREL7", "name": "Kestrel", "type": "pws", "provider": "pws",
               "latitude": 51.76, "longitude": -1.25, "distance": 2000}]}"""
        )
        // updateTime is the current instant, so the answer reads as fresh weather.
        folder.root.resolve("current.json").writeText(
            """{"weather": {"updateTime": {"value": "${Instant.now()}"}, "provider": {"id": "pws"}, "temperature": {"value": "7"}}}"""
        )
        val weather = SettingsPages.open("weather").get() as WeatherSettingsActivity
        val server = LocalServer(folder.root).start()
        this.server = server
        server.useAsHttpProxy()
        StoreConfig.refresh()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)

        // The row is taken from the page opened before the server setup; only its click and later
        // summary matter.
        val currentRow = weather.findViewById<PropertyView>(R.id.current_provider_property)
        currentRow.performClick()
        // Robolectric records the started intent instead of launching it; the next page is built
        // from that intent so it gets the same extras.
        val toCurrent = shadowOf(weather).nextStartedActivity
        val page = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, toCurrent).setup().get()
        val model = ViewModelProvider(page)[CurrentWeatherSettingsViewModel::class.java]
        // Runs the main looper for up to 10 s until the station list has finished loading, whether
        // or not the load succeeded.
        AppStart.runMainLooper(10000) { model.stationListState != LoadState.PROGRESS }
        // single fails the test if EGTK is missing or listed more than once.
        val station = model.stationItems.filterIsInstance<StationItem>().single { it.id == "EGTK" }
        val list = page.findViewById<RecyclerView>(ViewIds.recyclerView)
        layOut(list)
        val adapter = list.adapter as ProviderItemAdapter

        // The private station's row shows the weather the server gives for it, asked once.
        val pws = model.stationItems.single { it.id == "pws:IKESTREL7" }
        // Looks the view holder up anew on each call, because rebinding and relayout can move the
        // row to another holder.
        fun pwsWeather() = list.findViewHolderForAdapterPosition(adapter.indexOfItem(pws))!!.itemView.findViewById<TextView>(ViewIds.y)
        // Keeps laying the list out until the row's weather text is shown.
        AppStart.runMainLooper(5000) { layOut(list); pwsWeather().isShown }
        // Three rebinds with looper time between them; a row that asked the server on every bind
        // would make more than one request, which the count below catches.
        repeat(3) { adapter.notifyDataSetChanged(); layOut(list); AppStart.runMainLooper(200) { false } }
        // The temperature in current.json is 7, shown in the test locale's Fahrenheit: 7 × 9/5 +
        // 32 = 44.6, rounded to 45°.
        assertEquals("45°", pwsWeather().text.toString())
        // Counts the server's logged requests that carry the pws station id.
        assertEquals(1, server.requests.count { "station=pws:IKESTREL7" in it })

        // Tapping the EGTK row picks that station; the looper run lets the pick reach the view
        // model.
        list.findViewHolderForAdapterPosition(adapter.indexOfItem(station))!!.itemView.performClick()
        AppStart.runMainLooper(2000) { false }

        page.onBackPressed()
        assertTrue(page.isFinishing)
        // The picked station is read from the home location's cache entry.
        val location = LocationCache.get(YoModel.locationManager.resolveHomeId())
        assertEquals("EGTK", location.getStation()?.id)
        // Hands the finished page's result back to the weather page with code 0 and no data;
        // afterwards the current-provider row's summary must name the station.
        shadowOf(weather).receiveResult(toCurrent, 0, null)
        assertTrue(currentRow.summary.text.toString(), currentRow.summary.text.contains("Oxford Kidlington"))
    }
}
