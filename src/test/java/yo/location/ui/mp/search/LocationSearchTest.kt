package yo.location.ui.mp.search

import android.app.Application
import android.os.Looper
import app.json.JsonUtils
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherLocation
import app.model.StoreConfig
import app.system.SystemContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.LocalServer
import server.ServerConfig
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * The location search as the main screen drives it (LocationSearchController over
 * LocationSearchViewModel), answered by the server stand-in: a typed name lists the matches,
 * picking one whose info the server doesn't give shows the error and picks nothing, picking one
 * whose info is known selects it and hands it to the host, a name with no match says so, and an
 * empty query shows the recents again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationSearchTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server?.close()
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun typedNameListsMatchesAndPickingOneSelectsIt() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        platform.AppContext.init("test", app)
        val data = folder.root
        File(data, "autocomplete").mkdirs()
        File(data, "autocomplete/Oxf.json").writeText(
            """[{"geoname_id": "2640729", "value": "Oxford, England", "name": "Oxford"},
                {"geoname_id": "4440076", "value": "Oxford, Mississippi", "name": "Oxford"}]"""
        )
        File(data, "autocomplete.json").writeText("[]")
        val server = LocalServer(data).start()
        this.server = server
        server.useAsHttpProxy()
        StoreConfig.refresh()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)

        val model = LocationSearchViewModel()
        val controller = LocationSearchController(model)
        val results = ArrayList<LocationSearchResult>()
        controller.onResult.connectFunction { results.add(it as LocationSearchResult) }
        model.initState()
        val recents = model.items.value.map { it.resolveId() }

        model.filterItems("Oxf")
        assertEquals(LocationSearchViewModel.State.STATE_PROGRESS, model.state.value)
        until { model.state.value != LocationSearchViewModel.State.STATE_PROGRESS }
        assertEquals(listOf("Oxford, England", "Oxford, Mississippi"), model.items.value.map { it.name })
        // a row shows its name once: no second line (title) repeating it
        assertTrue(model.items.value.none { it.title == it.name })
        assertTrue(model.items.value.all { it.suggestion })

        // a suggestion whose info the server doesn't give: the error shows and nothing is picked
        val selected = YoModel.locationManager.selectedLocationId
        val mississippi = model.items.value[1]
        model.startPress(mississippi)
        assertTrue(mississippi.loading)
        until { model.state.value == LocationSearchViewModel.State.STATE_ERROR }
        assertFalse(mississippi.loading)
        assertEquals(selected, YoModel.locationManager.selectedLocationId)
        assertTrue(results.isEmpty())

        // a suggestion whose info is known is picked at once (MainScreenLocationPickTest loads one)
        val json = JsonUtils.parseElement(
            """{"id": "2640729", "name": "Oxford", "path": "6295630/2635167/6269131/2640729",
               "latitude": 51.75, "longitude": -1.26}"""
        ) as JsonObject
        if (LocationCache.findInfo("gn:2640729") == null) LocationCache.addInfo(LocationInfo(WeatherLocation(json)))
        model.startPress(model.items.value[0])
        assertEquals("gn:2640729", YoModel.locationManager.selectedLocationId)
        assertTrue(YoModel.locationManager.myRecents.contains("gn:2640729"))
        assertEquals(listOf("gn:2640729"), results.map { it.getLocationId() })
        assertTrue(results[0].isResolved())

        model.filterItems("Zzyzx")
        until { model.state.value != LocationSearchViewModel.State.STATE_PROGRESS }
        assertEquals(LocationSearchViewModel.State.STATE_NO_RESULTS, model.state.value)
        assertTrue(model.items.value.isEmpty())

        model.filterItems("  ")
        assertEquals(LocationSearchViewModel.State.STATE_DEFAULT, model.state.value)
        assertEquals(listOf("gn:2640729") + recents.filter { it != "gn:2640729" }, model.items.value.map { it.resolveId() })
    }
}
