package yo.host.worker

import androidx.work.ListenableWorker
import app.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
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

/**
 * The user's weather report as WorkManager runs it in a fresh process: the observation is sent to
 * the server stand-in and the work succeeds; a refused send asks for a retry, and an observation
 * older than it may be shown is not sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class ReportWeatherWorkerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    private fun observation(ageMs: Long) = WeatherData().apply {
        weather = "rain"
        holdForMs = 600000L
        utcObserved = System.currentTimeMillis() - ageMs
        lat = 51.75
        lon = -1.26
        locationId = "2640729"
    }.toInputData()

    @Test
    fun theObservationIsSentOrRetried() {
        val answer = File(folder.root, "user_weather.json")
        answer.writeText("{}")
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppStart.makeProviders()
        // the options load replaces the option values: the stand-in is named again before any send
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }

        assertEquals(ListenableWorker.Result.success(), WorkRun.run(ReportWeatherWorker::class.java, observation(1000)))
        val sent = server.requests.single { it.contains("request=user_weather") }
        assertTrue(sent, sent.contains("weather=rain"))

        assertNull(WorkRun.run(ReportWeatherWorker::class.java, observation(700000)))
        answer.delete()
        assertEquals(ListenableWorker.Result.retry(), WorkRun.run(ReportWeatherWorker::class.java, observation(1000)))
    }
}
