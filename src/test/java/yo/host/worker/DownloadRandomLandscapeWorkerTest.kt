package yo.host.worker

import androidx.work.ListenableWorker
import androidx.work.WorkManager
import app.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.system.FileDownloadWorker
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.DownloadRandomLandscapeWorker
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File

/**
 * The random landscape's next pick as WorkManager runs it: the landscape server (the stand-in)
 * picks landscape 2001, its manifest is downloaded and read, the random controller learns its id
 * and the photo and mask downloads are queued; with no pick from the server the work fails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class DownloadRandomLandscapeWorkerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun theNextPickIsReadyWithItsFilesQueuedOrTheWorkFails() {
        val pick = File(folder.root, "api/randomize_landscape.json")
        pick.parentFile.mkdirs()
        pick.writeText("""{"id": "2001"}""")
        File(folder.root, "l/2001").mkdirs()
        File(folder.root, "l/2001/landscape.ywlj").writeText("""{"name": "Lake"}""")
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        AppStart.makeProviders()
        // the options load replaces the option values: the stand-in is named again
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }

        val request = DownloadRandomLandscapeWorker.createRequestBuilder().build()
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(DownloadRandomLandscapeWorker::class.java, request.workSpec.input))
        assertEquals(LandscapeServer.resolveFenneRenId("2001"), YoModel.landscapeManager.randomController.nextId)
        val downloads = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(FileDownloadWorker::class.java.name).get()
        assertEquals(2, downloads.size)

        pick.delete()
        assertEquals(ListenableWorker.Result.failure(), WorkRun.run(DownloadRandomLandscapeWorker::class.java))
    }
}
