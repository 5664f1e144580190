package yo.host.worker

import androidx.work.Data
import androidx.work.ListenableWorker
import app.host.Host
import app.json.JsonUtils
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherLocation
import app.weather2.AppSettings
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import java.io.File
import java.time.Instant

/**
 * The periodic weather download as WorkManager runs it for a place the app shows: the answer of the
 * server stand-in is cached and the work succeeds; a place the server has no answer for asks for a
 * retry, and a place whose info is not known ends the work cancelled.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class WeatherDownloadWorkerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    private fun known(id: String, name: String) {
        val json = """{"id": "$id", "name": "$name", "path": "2635167/6269131/$id", "latitude": 51.5, "longitude": -0.1, "e_time_zone": "+00:00"}"""
        LocationCache.addInfo(LocationInfo(WeatherLocation(JsonUtils.parseElement(json) as JsonObject)))
    }

    private fun input(locationId: String) =
        Data.Builder().putString("locationId", locationId).putString("requestId", "current").putString("clientItem", "widget").build()

    @Test
    fun theWeatherIsCachedOrTheWorkRetries() {
        File(folder.root, "current").mkdirs()
        File(folder.root, "current/gn_2643743.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"},
               "weather": {"updateTime": {"value": "${Instant.now()}"}, "provider": {"id": "metno"},
                           "temperature": {"value": "11"}}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        AppStart.makeProviders()
        Host.loadModelAsync {
            // the options load replaces the option values: the stand-in is named again before any download
            AppOptions.setDomainOverride(server.domain)
            known("2643743", "London")
            known("2988507", "Paris")
        }

        assertEquals(ListenableWorker.Result.success(), WorkRun.run(WeatherDownloadWorker::class.java, input("gn:2643743")))
        assertTrue(server.requests.any { it.contains("request=current") && it.contains("location=gn:2643743") })
        val record = AppSettings.getWeatherStore().getRecord(AppSettings.createRequest("gn:2643743", "current"), false)
        assertNotNull(record)
        assertTrue(record!!.isUpdated())

        assertEquals(ListenableWorker.Result.retry(), WorkRun.run(WeatherDownloadWorker::class.java, input("gn:2988507")))
        assertNull(WorkRun.run(WeatherDownloadWorker::class.java, input("gn:524901")))
    }
}
