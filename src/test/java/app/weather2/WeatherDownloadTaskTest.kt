package app.weather2

import android.app.Application
import android.os.Looper
import app.location2.Location2
import app.model.StoreConfig
import app.location2.LocationCache
import app.location2.LocationInfoLoadTask
import app.system.SystemContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.task.Task2
import server.LocalServer
import server.ServerConfig
import yo.core.options.AppOptions
import java.io.File

/**
 * The model's downloads from the server stand-in: a place's info by its coordinates goes into the
 * location cache, then its current weather and forecast come in; a missing answer, one that is not
 * json and one without its update time each fail the download.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherDownloadTaskTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        platform.AppContext.init("test", app)
        val data = folder.root
        File(data, "world.json").writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "2635167/6269131/2640729",
               "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+00:00"}}"""
        )
        File(data, "current").mkdirs()
        File(data, "current/gn_2640729.json").writeText(
            """{"httpHeaders": {"maxAge": "172800"},
               "weather": {"updateTime": {"value": "2026-12-15T06:00:00Z"}, "provider": {"id": "metno"},
                           "temperature": {"value": "3"}}}"""
        )
        File(data, "forecast.json").writeText("not json")
        File(data, "current/gn_2643743.json").writeText("""{"weather": {"temperature": {"value": "5"}}}""")
        server = LocalServer(data).start()
        server.useAsHttpProxy()
        StoreConfig.refresh()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
    }

    @After
    fun tearDown() {
        AppOptions.setDomainOverride(null)
        server.close()
    }

    private fun run(task: Task2) {
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out: " + task }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun locationInfoTaskKeepsItsResultAfterFinishing() {
        LocationCache.setLoading(false)
        val infoTask = LocationInfoLoadTask(Location2(51.75f, -1.26f))
        run(infoTask)
        assertTrue(infoTask.isSuccess)
        assertEquals("Oxford", infoTask.result?.name)
    }

    @Test
    fun locationInfoThenWeatherFromTheStandIn() {
        // the model's start has loaded the location cache from the database (LocationManagerLoadTask)
        LocationCache.setLoading(false)
        val infoTask = LocationInfoLoadTask(Location2(51.75f, -1.26f))
        run(infoTask)
        assertTrue(infoTask.isSuccess)
        val info = LocationCache.findInfo("gn:2640729")
        assertNotNull(info)
        assertEquals("Oxford", info!!.name)

        val current = WeatherDownloadTask(WeatherRequest("gn:2640729", "current", null))
        run(current)
        assertTrue(current.isSuccess)
        assertTrue(server.requests.any { it.contains("request=current") && it.contains("location=gn:2640729") })
        // the answer is cached, its two-day max age capped at one day
        val record = AppSettings.getWeatherStore().getRecord(current.request, false) as weather2.CurrentWeather
        assertTrue(record.hasWeather)
        assertNull(record.error)
        assertEquals(86400L, record.expireAgeSec)
        assertFalse(record.isExpired())

        // the forecast answer is not json
        val forecast = WeatherDownloadTask(WeatherRequest("gn:2640729", "forecast", null))
        run(forecast)
        assertFalse(forecast.isSuccess)
        assertNotNull(forecast.error)

        // no answer for this place
        val missing = WeatherDownloadTask(WeatherRequest("gn:2653822", "current", null))
        run(missing)
        assertFalse(missing.isSuccess)
        // the failure is kept on the place's record
        assertNotNull(AppSettings.getWeatherStore().getRecord(missing.request, false)!!.error)

        // an answer without its update time
        val undated = WeatherDownloadTask(WeatherRequest("gn:2643743", "current", null))
        run(undated)
        assertFalse(undated.isSuccess)
        assertNotNull(undated.error)
    }
}
