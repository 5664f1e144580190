/*
 * Checks YoRemoteConfig against a provider backed by a plain map. Named getters read their keys,
 * and requireString throws on a missing value. The download-due flag clears when a download task
 * is made and returns after the companion's last-attempt timestamp is reset.
 */
package yo.lib.mp.model

import app.analytics.RemoteConfigProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.os.Handler
import android.os.Looper
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import resource.ResourceLocator
import rs.core.task.NoopTask
import rs.core.task.Task2

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YoRemoteConfigTest {
    @Before
    fun setUp() {
        // Registers a main-looper controller for the test thread and as the main one, so code
        // under test that looks up either controller finds this one.
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    /**
     * Answers getters from the map: a missing key reads as false, an empty string or 0, and the
     * fetch and defaults tasks are NoopTasks.
     */
    private class MapProvider(val values: Map<String, String>) : RemoteConfigProvider {
        private var debugModeValue = false
        override fun setDebugMode(debugMode: Boolean) {
            debugModeValue = debugMode
        }
        override fun createFetchTask(cacheExpiration: Long): Task2 = NoopTask()
        override fun createDefaultsTask(xmlLocator: ResourceLocator): Task2 = NoopTask()
        override fun activate() {}
        override fun getBoolean(key: String) = values[key] == "true"
        override fun getString(key: String) = values[key] ?: ""
        override fun getLong(key: String) = values[key]?.toLongOrNull() ?: 0L
    }

    @Test
    fun namedValuesReadTheirKeys() {
        val config = YoRemoteConfig(MapProvider(mapOf(
            "limited_background_providers" to "foreca, metno",
            "release_version_code" to "912",
            "https_broken" to "true")))
        assertTrue(config.isProviderLimitedInBackground("metno"))
        // The limited list is one comma-separated string; a provider not in it, or null, is not
        // limited.
        assertFalse(config.isProviderLimitedInBackground("owm"))
        assertFalse(config.isProviderLimitedInBackground(null))
        assertEquals(912L, config.releaseVersionCode)
        assertTrue(config.isHttpsBroken)
        assertFalse(config.isAggressiveBackgroundDownloadAllowed())
    }

    @Test(expected = IllegalStateException::class)
    fun requireStringRejectsAMissingValue() {
        YoRemoteConfig(MapProvider(emptyMap())).requireString("yandex_banner_id")
    }

    @Test
    fun downloadIsDueAgainAfterReset() {
        val config = YoRemoteConfig(MapProvider(emptyMap()))
        YoRemoteConfig.resetLastDownloadAttemptTimestamp()
        assertTrue(config.isDownloadRequired)
        // Only creating the task clears the flag; the test never runs it.
        config.createDownloadTask()
        assertFalse(config.isDownloadRequired)
        YoRemoteConfig.resetLastDownloadAttemptTimestamp()
        assertTrue(config.isDownloadRequired)
    }
}
