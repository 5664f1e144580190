/*
 * Checks the weather alert screens under Robolectric. The first test writes a current-weather
 * answer that carries an alertReport into a folder served by LocalServer and downloads it with
 * WeatherDownloadTask for gn:2640729. It then opens WeatherAlertListActivity for that place and
 * checks the area name, the row summary, and the alertId passed on to WeatherAlertActivity. Two
 * more tests destroy each screen and check that its view model's signals lose every listener, and
 * a last one parses an AlertReport directly. The cache and cachedApp helpers put a minimal
 * LocationInfo into LocationCache so the screens can find the place.
 */
package yo.weather.ui.mp

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.json.JsonUtils
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherLocation
import app.model.StoreConfig
import app.system.SystemContext
import app.ui3.ViewIds
import app.weather.alert.AlertReport
import app.weather.settings.WeatherAlertsController
import app.weather.settings.WeatherAlertsViewModel
import app.weather2.WeatherDownloadTask
import app.weather2.WeatherRequest
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.LocalServer
import server.ServerConfig
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The weather alerts screen as the app opens it for a place: the alert that came with the place's
 * current weather from the server stand-in is listed under its area, and tapping it opens the
 * alert's own screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherAlertListActivityTest {
    /**
     * A per-test folder that the local server serves current.json from.
     */
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Nullable because only the first test starts a server, and tearDown runs after every test.
     */
    private var server: LocalServer? = null

    @After
    fun tearDown() {
        // The override is cleared before the server closes, so later tests in the same run do not
        // reach a closed server.
        AppOptions.setDomainOverride(null)
        server?.close()
    }

    /**
     * Adds a LocationInfo only when none is cached for the id, so a second call with the same id
     * keeps the first entry.
     */
    private fun cache(id: String) {
        if (LocationCache.findInfo(id) != null) return
        // The id and the end of the path drop the gn: prefix, so gn:2640729 becomes 2640729; the
        // name and coordinates are the same for every id.
        val json = """{"id": "${id.removePrefix("gn:")}", "name": "Oxford", "path": "2635167/6269131/${id.removePrefix("gn:")}", "latitude": 51.75, "longitude": -1.26}"""
        LocationCache.addInfo(LocationInfo(WeatherLocation(JsonUtils.parseElement(json) as JsonObject)))
    }

    /** The application with the area's info cached and no model load pending. */
    private fun cachedApp(): Application {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        LocationCache.setLoading(false)
        cache("gn:2640729")
        YoModel.loadTask = null
        return app
    }

    @Test
    fun alertFromTheServersWeatherIsListedAndOpens() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        // Unlike cachedApp, this test also initializes platform.AppContext, because it runs a real
        // download.
        platform.AppContext.init("test", app)
        // The alert's onset has already passed, while its ends and expires times lie far in the
        // future, so the alert is current when the screen lists it.
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "600"},
               "weather": {"updateTime": {"value": "2026-12-15T06:00:00Z"}, "provider": {"id": "metno"}},
               "alertReport": {"provider": {"id": "metno", "name": "MET Norway", "url": null}, "area": {"name": "Oxfordshire"},
                 "alerts": [{"id": "a1", "title": "Gale", "summary": "Gusts to 80 km/h", "description": "Strong winds.",
                   "severity": "moderate", "onset": "2026-12-15T00:00:00Z", "ends": "2099-12-16T00:00:00Z",
                   "expires": "2099-12-16T00:00:00Z"}]}}"""
        )
        val server = LocalServer(folder.root).start()
        this.server = server
        server.useAsHttpProxy()
        StoreConfig.refresh()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        val manager = YoModel.locationManager
        // the model's start has loaded the location cache from the database (LocationManagerLoadTask)
        LocationCache.setLoading(false)
        // checkNotNull fails the test when #home resolves to no id; that id gets a cache entry as
        // well.
        cache(checkNotNull(manager.resolveId("#home")))
        cache("gn:2640729")

        // Asks only for the current weather of gn:2640729; the alertReport in that answer is what
        // the list screen shows.
        val download = WeatherDownloadTask(WeatherRequest("gn:2640729", "current", null))
        download.start()
        // Polls every 10 ms for up to 10 s, idling the main looper each time so callbacks posted
        // to it run; check fails with "timed out" once the deadline passes.
        val end = System.currentTimeMillis() + 10000
        while (!download.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(download.isSuccess)

        // As in cachedApp, no model load is left pending before the screen opens.
        YoModel.loadTask = null
        val intent = Intent(app, WeatherAlertListActivity::class.java).putExtra("abstractId", "gn:2640729")
        val activity = Robolectric.buildActivity(WeatherAlertListActivity::class.java, intent).setup().get()
        // Idling lets the work the screen posted run before its views are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Oxfordshire", activity.findViewById<TextView>(ViewIds.WEATHER_ALERT_AREA_NAME).text.toString())
        val list = activity.findViewById<RecyclerView>(ViewIds.CONTENT)
        assertEquals(1, list.adapter!!.itemCount)
        // A fixed 480 x 800 px layout, so position 0 gets a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Gusts to 80 km/h", row.findViewById<TextView>(ViewIds.ALERT_SUMMARY).text.toString())

        row.performClick()
        // Robolectric records the started intent, so its target class and extras can be checked
        // without launching it.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(WeatherAlertActivity::class.java.name, opened.component!!.className)
        assertEquals("a1", opened.getStringExtra("alertId"))
    }

    @Test
    fun destroyedScreenLeavesNoListenerOnTheViewModel() {
        val app = cachedApp()
        val intent = Intent(app, WeatherAlertListActivity::class.java).putExtra("abstractId", "gn:2640729")
        // setup runs create, start and resume, so the screen has subscribed to its view model when
        // the check runs.
        val controller = Robolectric.buildActivity(WeatherAlertListActivity::class.java, intent).setup()
        val model = ViewModelProvider(controller.get())[WeatherAlertsViewModel::class.java]
        assertTrue(model.alertReportData.hasListeners && model.summaryData.hasListeners)

        // The view model is held in a local variable, so its signals can still be checked after
        // the activity is destroyed.
        controller.pause().stop().destroy()

        assertFalse(model.alertReportData.hasListeners || model.summaryData.hasListeners)
    }

    @Test
    fun destroyedAlertScreenLeavesNoListenerOnTheViewModel() {
        val app = cachedApp()
        val intent = Intent(app, WeatherAlertActivity::class.java).putExtra("abstractId", "gn:2640729").putExtra("alertId", "a1")
        val controller = Robolectric.buildActivity(WeatherAlertActivity::class.java, intent).setup()
        // The alert screen's view model is WeatherAlertsController, read the same way.
        val model = ViewModelProvider(controller.get())[WeatherAlertsController::class.java]
        assertTrue(model.loadSignal.hasListeners && model.subtitleSignal.hasListeners)

        controller.pause().stop().destroy()

        assertFalse(model.loadSignal.hasListeners || model.subtitleSignal.hasListeners)
    }

    @Test
    fun alertWithNeitherExpiresNorEndsIsDroppedFromTheReport() {
        // a1 has only expires, and a2 has neither expires nor ends.
        val json = JsonUtils.parseElement(
            """{"provider": {"id": "metno", "name": "MET Norway"}, "alerts": [
               {"id": "a1", "title": "Gale", "expires": "2099-12-16T00:00:00Z"}, {"id": "a2", "title": "Fog"}]}"""
        ) as JsonObject
        // checkNotNull fails the test if parse gives no report.
        val report = checkNotNull(AlertReport.parse("gn:2640729", json))
        assertEquals(listOf("a1"), report.alerts.map { it.id })
    }
}
