package yo.notification.rain

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.host.Host
import app.json.JsonUtils
import app.location2.LocationCache
import app.location2.LocationInfo
import app.location2.WeatherLocation
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import yo.activity.AppStart
import yo.core.options.AppOptions
import yo.core.options.GeneralOptions
import yo.host.YoWindowApplication
import yo.host.worker.WorkRun
import yo.lib.mp.model.YoModel
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import kotlin.concurrent.thread

/**
 * The umbrella reminder as WorkManager runs its chain in a fresh process, in the morning window of
 * the home place: the weather update loads home's weather from the server stand-in, then the rain
 * check runs, stamps the day and posts the reminder, and the next check waits for the next morning.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class RainNotificationTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        server.close()
    }

    @Test
    fun theMorningChainLoadsHomesWeatherAndChecks() {
        val started = System.currentTimeMillis()
        // home's zone puts it at 7 in the morning, inside the check window (6 to 10); the device's, at 19
        val utcHour = Instant.now().atZone(java.time.ZoneOffset.UTC).hour
        val offset = Math.floorMod(7 - utcHour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(offset + 24, 24) - 12)))
        val now = Instant.now().truncatedTo(ChronoUnit.HOURS)
        val intervals = (-24..48).joinToString(",") {
            """{"start": "${now.plus(it.toLong(), ChronoUnit.HOURS)}", "finish": "${now.plus(it + 1L, ChronoUnit.HOURS)}", "temperature": {"value": "9"},
               "sky": {"clouds": {"value": "overcast"}, "precipitation": {"mode": "rain", "intensity": "regular"}}}"""
        }
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "${Instant.now()}"},
               "provider": {"id": "metno"}, "temperature": {"value": "9"},
               "sky": {"description": {"value": "Rain"}, "clouds": {"value": "overcast"}}}}"""
        )
        File(folder.root, "forecast.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "${Instant.now()}"},
               "provider": {"id": "metno"}, "intervals": {"interval": [$intervals]}}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppStart.makeProviders()
        Host.loadModelAsync {
            // the options load replaces the option values: the stand-in is named again before any download
            AppOptions.setDomainOverride(server.domain)
            // home's info is known, as the location database loads it
            val home = """{"id": "2640729", "name": "Oxford", "path": "2635167/6269131/2640729",
               "latitude": 51.75, "longitude": -1.26, "e_time_zone": "${String.format("%+03d:00", offset)}"}"""
            LocationCache.addInfo(LocationInfo(WeatherLocation(JsonUtils.parseElement(home) as JsonObject)))
            YoModel.locationManager.setFixedHomeId("gn:2640729")
        }

        assertEquals(ListenableWorker.Result.success(), WorkRun.run(RainWeatherUpdateWorker::class.java))
        assertTrue(server.requests.any { it.contains("request=forecast") && it.contains("location=gn:2640729") })
        // WorkManager starts the chain's next work once it has stored this one's result
        AppStart.runMainLooper(1000) { false }
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(RainNotificationWorker::class.java))
        // the day's check is stamped and the reminder posted for the first rainy part of the day
        assertTrue(GeneralOptions.last_rain_check_gmt >= started)
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).getNotification(RainNotificationController.NOTIFICATION_ID)
        assertEquals("Rain", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Morning", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // the next check waits for tomorrow's window, which opens at 6:00 (it is past 7:00 now)
        val app = RuntimeEnvironment.getApplication()
        val next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rain_check").get().single { it.state == WorkInfo.State.ENQUEUED }
        var delay = 0L
        // Room refuses queries on the main thread
        thread { delay = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(next.id.toString())!!.initialDelay }.join()
        assertTrue("$delay", delay in 20 * 3600000L..23 * 3600000L)
    }
}
