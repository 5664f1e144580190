package yo.host.worker

import androidx.work.ListenableWorker
import app.weather2.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.host.YoWindowApplication
import java.io.File

/**
 * The weekly weather cache purge as WorkManager runs it in a fresh process: cached answers older
 * than a week are deleted, newer ones stay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class WeatherCachePurgeWorkerTest {
    @Test
    fun answersOlderThanAWeekAreDeleted() {
        AppStart.makeProviders()
        val dir = File(AppSettings.dataDir)
        dir.mkdirs()
        val old = File(dir, "current_gn_2640729.json")
        old.writeText("{}")
        old.setLastModified(System.currentTimeMillis() - 8 * 86400000L)
        val fresh = File(dir, "forecast_gn_2640729.json")
        fresh.writeText("{}")

        assertEquals(ListenableWorker.Result.success(), WorkRun.run(WeatherCachePurgeWorker::class.java))
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }
}
