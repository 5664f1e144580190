/*
 * Runs the radar capabilities load three times against a LocalRadarServer that serves files from a
 * temporary folder, and checks the state of YoModel.radar after each load. The remote config is
 * swapped for Config30Min so the expiry timeout is known, and DebugOptions.mapServerUrl sends the
 * radar's requests to the local server. The first load runs with no auth.json and must leave
 * neither capabilities nor a valid authentication. Writing auth.json lets the second load log in
 * and read the layer. The third load must add no request. All three loads share the one radar
 * object, so their order matters.
 */
package yo.lib.mp.model.radar

import android.app.Application
import android.os.Looper
import app.analytics.RemoteConfigProvider
import app.system.SystemContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resource.ResourceLocator
import rs.core.task.NoopTask
import rs.core.task.Task2
import server.LocalRadarServer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.DebugOptions
import java.io.File

/**
 * The radar's capabilities load, as the radar screen starts it (YoModel.radar.load()), against the
 * radar server stand-in: it logs in, keeps the token, reads the layers and keeps them until they
 * expire; with a refused login it has no capabilities.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class YoRadarTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: LocalRadarServer? = null

    /**
     * Answers the capabilities expiry key with 30 (minutes) and gives zero, false or an empty
     * string for every other key; its fetch and defaults tasks are no-ops, so nothing replaces
     * these values.
     */
    private class Config30Min : RemoteConfigProvider {
        override fun setDebugMode(debugMode: Boolean) {}
        override fun createFetchTask(cacheExpiration: Long): Task2 = NoopTask()
        override fun createDefaultsTask(xmlLocator: ResourceLocator): Task2 = NoopTask()
        override fun activate() {}
        override fun getBoolean(key: String) = false
        override fun getString(key: String) = ""
        override fun getLong(key: String) = if (key == "radar_capabilities_expired_timeout_min") 30L else 0L
    }

    @After
    fun tearDown() {
        server?.close()
    }

    /**
     * The load runs partly off the main thread, while Robolectric's main looper only runs when
     * idled. The loop idles the looper and sleeps in turns until the task finishes, and fails
     * after 10 000 ms.
     */
    private fun load(): CapabilitiesLoadTask {
        val task = YoModel.radar.load()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A last idle runs callbacks posted as the task finished, before the caller reads the
        // radar's state.
        shadowOf(Looper.getMainLooper()).idle()
        return task
    }

    @Test
    fun logsInAndReadsTheLayersFromTheStandIn() {
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
        YoModel.loadTask = null
        YoModel.remoteConfig = YoRemoteConfig(Config30Min())
        val data = folder.root
        File(data, "capabilities.json").writeText(
            """{"images": [{"id": 5, "title": "Europe radar",
               "times": {"updated": "2026-12-14T05:00:00Z", "current": 0, "available": ["2026-12-14T05:00:00Z"]},
               "extent": {"minLat": 34.5, "maxLat": 71.0, "minLon": -25.0, "maxLon": 45.0, "minZoom": 3, "maxZoom": 9}}]}"""
        )
        val server = LocalRadarServer(data).start()
        this.server = server
        DebugOptions.mapServerUrl = server.baseUrl
        val radar = YoModel.radar

        // no auth.json: the login is refused and no capabilities come
        load()
        assertNull(radar.getCapabilities())
        assertFalse(radar.isAuthenticationDatValid())

        // The token lasts 3600 s, far longer than the test runs, so the third load still finds it
        // valid.
        File(data, "auth.json").writeText("""{"token_type": "Bearer", "access_token": "t1", "expires_in": 3600}""")
        load()
        assertTrue(radar.isAuthenticationDatValid())
        val caps = radar.getCapabilities()
        assertNotNull(caps)
        assertEquals("Europe radar", caps!!.capabilitiesData.getImageData(5)!!.title)
        // The request count after the authenticated load is the baseline. The third load comes
        // well inside the 30-minute expiry, so it must leave the count unchanged.
        val requests = server.requests.size

        // a second load within the expiry uses what it has
        load()
        assertEquals(requests, server.requests.size)
    }
}
