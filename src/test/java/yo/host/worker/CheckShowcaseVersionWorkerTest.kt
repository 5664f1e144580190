package yo.host.worker

import androidx.work.ListenableWorker
import app.host.Host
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

/**
 * The showcase version check as WorkManager runs it: the landscape server (on the stand-in's
 * domain) has no showcase to give, and the work asks for a retry.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class CheckShowcaseVersionWorkerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun aMissingShowcaseAsksForARetry() {
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppStart.makeProviders()
        // the options load replaces the option values: the stand-in is named again before any download
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }

        assertEquals(ListenableWorker.Result.retry(), WorkRun.run(CheckShowcaseVersionWorker::class.java))
        assertTrue(server.requests.toString(), server.requests.any { it.contains("/api/showcase") })
    }
}
