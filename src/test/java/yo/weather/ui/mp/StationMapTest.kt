/*
 * Serves a one-station list from a temporary folder through a local server. That server is set as
 * the HTTP proxy and as the domain override. The test walks from the weather settings through the
 * location page and the current-provider page to the map activity. Each step is built by
 * Robolectric from the intent the step before it recorded. The map's result is handed back to the
 * provider page by hand, and leaving that page stores the station and its provider on the cached
 * location.
 */
package yo.weather.ui.mp

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.location2.LocationCache
import app.model.StoreConfig
import app.ui3.ProviderItemAdapter
import app.ui3.ViewIds
import app.weather.settings.CurrentWeatherSettingsViewModel
import buildinfo.BuildInfo
import buildinfo.Edition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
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
import yo.host.ui.options.LocationWeatherSettingsActivity
import yo.host.ui.options.SettingsPages
import yo.host.ui.options.WeatherSettingsActivity
import yo.ui.view.PropertyView
import yo.weather.ui.mp.map.LorbeRiaActivity

/**
 * The station map of the free build, as the location's own weather page opens it (Settings >
 * Weather > the location > Current weather > the stations header's Map link): a station tapped
 * on the map and selected becomes the location's station, with the station's provider in place
 * of the one chosen before.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class StationMapTest {
    /**
     * This folder is the local server's root, and JUnit deletes it after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Stays null until the server starts, so tearDown closes nothing if the test fails earlier.
     */
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server?.close()
    }

    @Test
    fun aStationSelectedOnTheMapBecomesTheLocationsStation() {
        // The list holds a single METAR station. Its latitude, 51.38, is what picks its marker on
        // the map below.
        folder.root.resolve("station_list.json").writeText(
            """{"station": [{"id": "EGGD", "name": "Bristol", "type": "metar", "provider": "metar",
               "latitude": 51.38, "longitude": -2.72, "distance": 90000}]}"""
        )
        // What a free flavour's Host.initBuild sets
        BuildInfo.setEdition(Edition.FREE)
        val weather = SettingsPages.open("weather").get() as WeatherSettingsActivity
        val server = LocalServer(folder.root).start()
        this.server = server
        // The proxy, store config, insecure-request flag and domain override are all in place
        // before the location page and provider page are built.
        server.useAsHttpProxy()
        StoreConfig.refresh()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        weather.findViewById<PropertyView>(R.id.location_provider_property).performClick()
        val locationPage = Robolectric.buildActivity(LocationWeatherSettingsActivity::class.java, shadowOf(weather).nextStartedActivity).setup().get()
        // Clicks the first row of the location's list, passing a null view and id 0.
        locationPage.findViewById<ListView>(R.id.list).performItemClick(null, 0, 0)
        val toCurrent = shadowOf(locationPage).nextStartedActivity
        val page = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, toCurrent).setup().get()
        val model = ViewModelProvider(page)[CurrentWeatherSettingsViewModel::class.java]
        // Waits until the station list has left the progress state, whether it loaded or failed,
        // with 10000 as the limit.
        AppStart.runMainLooper(10000) { model.stationListState != LoadState.PROGRESS }
        val list = page.findViewById<RecyclerView>(ViewIds.recyclerView)
        // Measures and lays out again on every call, because a click can change the rows. The 2400
        // px height lets more rows get view holders.
        fun row(position: Int): View {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 2400)
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        // a provider chosen first, then the station on the map
        row(1 + model.providerList.indexOfFirst { it.id == "owm" }).performClick()
        // The map row's position is looked up from the adapter. Its link is the TextView with id
        // c, which has to be shown before it is clicked.
        val mapLink = row((list.adapter as ProviderItemAdapter).indexOfItem(model.mapPage)).findViewById<TextView>(ViewIds.c)
        assertTrue(mapLink.isShown)
        mapLink.performClick()
        val toMap = shadowOf(page).nextStartedActivity
        val map = Robolectric.buildActivity(LorbeRiaActivity::class.java, toMap).setup().get()
        var googleMap: GoogleMap? = null
        // getMapAsync is called again on each pass until its callback has set googleMap and the
        // map has at least two markers.
        AppStart.runMainLooper(10000) {
            map.supportFragmentManager.fragments.filterIsInstance<SupportMapFragment>().firstOrNull()?.getMapAsync { googleMap = it }
            (googleMap?.markers?.size ?: 0) >= 2
        }
        // Picks the station's marker by its latitude. single throws unless exactly one marker
        // matches.
        googleMap!!.performMarkerClick(googleMap!!.markers.single { it.options.position!!.latitude == 51.38 })
        // The condition is always false, so the looper runs for the whole 2000, giving work posted
        // by the marker click its time.
        AppStart.runMainLooper(2000) { false }
        map.findViewById<Button>(ViewIds.selectButton).performClick()
        assertTrue(map.isFinishing)
        // The map's result code and intent are delivered to the provider page by hand, against the
        // intent that started the map.
        shadowOf(page).receiveResult(toMap, shadowOf(map).resultCode, shadowOf(map).resultIntent)

        // Back is expected to finish this page directly, with no dialog.
        page.onBackPressed()
        assertTrue(page.isFinishing)
        // The location id is read from the extra the location page put on the intent.
        val location = LocationCache.get(toCurrent.getStringExtra("extra_location_id")!!)
        assertEquals("EGGD", location.getStation()?.id)
        // The station's provider, metar, is expected in place of owm, which was clicked before the
        // map.
        assertEquals("metar", location.getProviderId("current"))
    }
}
