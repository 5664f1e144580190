package yo.notification.temperatureleap

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkManager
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
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * The temperature leap check as the app runs it, at 14:00 at home (inside the 13 to 15 window) on a
 * day not yet checked: the daily alarm enqueues the weather update and the notification work; the
 * update loads home's forecast from the server stand-in (tomorrow 10 degrees warmer than today),
 * and the check runs, stamps the day, posts the notice and sets the next check's alarm in
 * tomorrow's window. A forecast the server fails asks for a retry.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class TemperatureLeapNotificationTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun theAlarmsChainLoadsHomesWeatherAndChecks() {
        val now = Instant.now()
        val started = now.toEpochMilli()
        val offset = Math.floorMod(14 - now.atZone(ZoneOffset.UTC).hour + 12, 24) - 12
        val tomorrow = now.plus(offset.toLong(), ChronoUnit.HOURS).truncatedTo(ChronoUnit.DAYS)
            .plus(1, ChronoUnit.DAYS).minus(offset.toLong(), ChronoUnit.HOURS)
        val hour = now.truncatedTo(ChronoUnit.HOURS)
        val intervals = (-30..60).joinToString(",") {
            val start = hour.plus(it.toLong(), ChronoUnit.HOURS)
            """{"start": "$start", "finish": "${start.plus(1, ChronoUnit.HOURS)}", "temperature": {"value": "${if (start < tomorrow) 5 else 15}"}, "sky": {"clouds": {"value": "clear"}}}"""
        }
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "$now"},
               "provider": {"id": "metno"}, "temperature": {"value": "5"},
               "sky": {"description": {"value": "Clear"}, "clouds": {"value": "clear"}}}}"""
        )
        File(folder.root, "forecast.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "$now"},
               "provider": {"id": "metno"}, "intervals": {"interval": [$intervals]}}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppStart.makeProviders()
        Host.loadModelAsync {
            // the options load replaces the option values: the stand-in is named again before any download
            AppOptions.setDomainOverride(server.domain)
            // home is a place whose clock is at 14:00
            val home = """{"id": "2643123", "name": "Manchester", "path": "2635167/6269131/2643123",
               "latitude": 53.48, "longitude": -2.24, "e_time_zone": "${String.format("%+03d:00", offset)}"}"""
            LocationCache.addInfo(LocationInfo(WeatherLocation(JsonUtils.parseElement(home) as JsonObject)))
            YoModel.locationManager.setFixedHomeId("gn:2643123")
            // the last check was two days ago
            GeneralOptions.lastTemperatureLeapCheckGmt = now.toEpochMilli() - 2 * 86400000L
        }
        val app = RuntimeEnvironment.getApplication()

        CheckAlarmReceiver().onReceive(app, Intent(app, CheckAlarmReceiver::class.java))
        val works = WorkManager.getInstance(app)
        AppStart.runMainLooper(20000) { works.getWorkInfosForUniqueWork("temperature_change_check").get().isNotEmpty() }
        assertEquals(2, works.getWorkInfosForUniqueWork("temperature_change_check").get().size)
        // the test runs the two works itself
        works.cancelUniqueWork("temperature_change_check")

        // a forecast the server fails asks for a retry; the next run loads it
        val forecast = File(folder.root, "forecast.json")
        val away = File(folder.root, "away.json")
        forecast.renameTo(away)
        assertEquals(ListenableWorker.Result.retry(), WorkRun.run(WeatherUpdateWorker::class.java))
        away.renameTo(forecast)
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(WeatherUpdateWorker::class.java))
        // WorkManager starts the chain's next work once it has stored this one's result
        AppStart.runMainLooper(1000) { false }
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(NotificationWorker::class.java))
        // the day's check is stamped and the notice posted
        assertTrue(GeneralOptions.lastTemperatureLeapCheckGmt >= started)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(33)
        assertEquals("Warming expected tomorrow", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // the next check's alarm falls in tomorrow's window at home, 13:00 to 15:00
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .last { shadowOf(it.operation).savedIntent.component?.className == CheckAlarmReceiver::class.java.name }
        val window = tomorrow.plus(13, ChronoUnit.HOURS).toEpochMilli()
        assertTrue("${alarm.triggerAtTime - window}", alarm.triggerAtTime in window - 60000..window + 2 * 3600000L + 60000)
    }
}
