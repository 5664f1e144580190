package yo.host.worker

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The new landscapes check as the app schedules it: a showcase check against the landscape server
 * stand-in that fails asks for a retry and queues no check; one that loads the showcase queues it,
 * and the queued check runs. After the first showcase nothing is new; a day later the server's
 * showcase has a new group, and the check marks the new-landscapes notice pending, where the
 * start's guide chain (StartupPromoChooser) reads it. A worker that has ended runs nothing more
 * on a later showcase load or read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class CheckNewLandscapesWorkerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    private fun showcase(version: String, groups: String) =
        """{"versionTimestamp": "$version", "totalGroupCount": 2, "groups": [$groups]}"""

    private val lakes = """{"id": 1, "name": "Lakes", "landscapes": [{"id": 2001}]}"""

    @Test
    fun aNewGroupOnTheServerMarksTheNoticePending() {
        val answer = File(folder.root, "api/showcase.json")
        answer.parentFile.mkdirs()
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        AppStart.makeProviders()
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        fun queued() = work.getWorkInfosForUniqueWork("show_whats_new").get().filter { it.state == WorkInfo.State.ENQUEUED }
        fun pending() = AppOptions.hasPendingLandscapeUpdate()
        // runs the queued check; WorkManager (which leaves scheduling alone in the test's process) then lets it go
        fun runQueuedCheck(): ListenableWorker.Result? =
            WorkRun.run(CheckNewLandscapesWorker::class.java).also { work.cancelUniqueWork("show_whats_new").result.get() }
        // a version check while the app's own showcase load runs ends at once (nothing scheduled): it waits for that load
        fun checkVersion(): ListenableWorker.Result? {
            AppStart.runMainLooper(20000) { !YoModel.showcaseRepo.isShowcaseLoading() }
            return WorkRun.run(CheckShowcaseVersionWorker::class.java)
        }

        assertEquals(ListenableWorker.Result.retry(), WorkRun.run(CheckShowcaseVersionWorker::class.java))
        assertTrue(queued().isEmpty())

        // the time set for the first check has come
        AppOptions.setNextNewLandscapesCheckTime(System.currentTimeMillis())
        answer.writeText(showcase("2026-12-01T00:00:00Z", lakes))
        assertEquals(ListenableWorker.Result.success(), checkVersion())
        assertEquals(1, queued().size)
        assertEquals(ListenableWorker.Result.success(), runQueuedCheck())
        assertFalse(pending())

        // the organizer's showcase load then queues no check for the version checks that have ended
        AppOptions.setNextNewLandscapesCheckTime(System.currentTimeMillis())
        YoModel.showcaseRepo.requestLoadShowcaseTask()
        AppStart.runMainLooper(20000) { !YoModel.showcaseRepo.isShowcaseLoading() }
        assertTrue(queued().isEmpty())

        // a day later: the time the check set for the next one has come
        AppOptions.setNextNewLandscapesCheckTime(System.currentTimeMillis())
        answer.writeText(showcase("2026-12-10T00:00:00Z", lakes + """, {"id": 2, "name": "Castles", "landscapes": [{"id": 2002}]}"""))
        assertEquals(ListenableWorker.Result.success(), checkVersion())
        assertEquals(1, queued().size)
        ShadowLog.clear()
        assertEquals(ListenableWorker.Result.success(), runQueuedCheck())
        assertTrue(pending())
        // this run's read of the stored showcase runs one check: the check that ran before has ended
        assertEquals(1, ShadowLog.getLogsForTag("CheckNewLandscapesWorker").count { it.msg.startsWith("checkNewLandscapesAndGroups") })
    }
}
