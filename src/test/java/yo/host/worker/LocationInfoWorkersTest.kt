package yo.host.worker

import androidx.work.Data
import androidx.work.ListenableWorker
import app.host.Host
import app.location2.LocationCache
import org.junit.After
import org.junit.Assert.assertEquals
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

/**
 * The place info works as WorkManager runs them: a geo position is looked up on the server
 * stand-in and the place it names is cached; a place's info is downloaded again by its id, past
 * the cache; a lookup the server fails asks for a retry, by position or by id.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class LocationInfoWorkersTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    private fun position(lat: Double, lon: Double) = Data.Builder().putDouble("latitude", lat).putDouble("longitude", lon)
        .putDouble("altitude", 60.0).putFloat("accuracy", 20f).putString("clientItem", "geo").build()

    @Test
    fun theGeoPositionsPlaceIsCachedOrTheWorkRetries() {
        val world = File(folder.root, "world.json")
        world.writeText(
            """{"l": {"id": "2643123", "name": "Manchester", "path": "2635167/6269131/2643123",
               "latitude": 53.48, "longitude": -2.24, "e_time_zone": "+00:00"}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        AppStart.makeProviders()
        // the options load replaces the option values: the stand-in is named again before any download
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }

        assertEquals(ListenableWorker.Result.success(), WorkRun.run(DownloadGeoLocationInfoWorker::class.java, position(53.48, -2.24)))
        assertTrue(server.requests.any { it.contains("request=world") && it.contains("lat=53.48") })
        assertEquals("Manchester", LocationCache.findInfo("gn:2643123")?.name)

        val known = Data.Builder().putString("resolvedId", "gn:2643123").putString("clientItem", "widget").build()
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(DownloadLocationInfoWorker::class.java, known))
        assertTrue(server.requests.any { it.contains("request=world") && it.contains("id=gn%3A2643123") })

        world.delete()
        assertEquals(ListenableWorker.Result.retry(), WorkRun.run(DownloadGeoLocationInfoWorker::class.java, position(48.85, 2.35)))
        assertEquals(ListenableWorker.Result.retry(), WorkRun.run(DownloadLocationInfoWorker::class.java, known))
    }
}
