/*
 * Serves a temporary folder holding api/randomize_landscape.json and landscape 2001's files from a
 * local server used as the app's HTTP proxy, and starts the app against it. It then runs by hand
 * the unique random-landscape work and each download it queued, using the inputs stored in
 * WorkManager's database. It checks the random controller's next id and cache, the Random tile's
 * thumbnail, and that choosing "#random" opens and shows the downloaded landscape while the
 * location keeps "#random".
 */
package app.debug

import android.graphics.Bitmap
import org.junit.After
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import landscape2.OpenLandscapeTask
import org.robolectric.annotation.GraphicsMode
import yo.lib.mp.window.edit.openLandscapeTask
import rs.core.system.FileDownloadWorker
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.host.worker.WorkRun
import yo.lib.mp.model.landscape.DownloadRandomLandscapeWorker
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Random from the organizer: the app's start schedules the random landscape's download, which (run
 * as WorkManager runs it) gets the landscape the landscape server (the stand-in) picks and its files;
 * the organizer's Random tile shows it, and a tap on the tile opens that landscape in the window,
 * which then shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RandomLandscapeTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun theRandomTileOpensTheDownloadedLandscapeInTheWindow() {
        File(folder.root, "api").mkdirs()
        // The served answer names landscape "2001"; the id, cache path and thumbnail URL checked
        // below are all derived from that same string.
        File(folder.root, "api/randomize_landscape.json").writeText("""{"id": "2001"}""")
        val dir = File(folder.root, "l/2001").apply { mkdirs() }
        File(dir, "landscape.ywlj").writeText("""{"type": "picture", "name": "Lake"}""")
        // Writes a blank 320×240 bitmap in the format its name's suffix gives, so the cache check
        // finds non-empty files.
        for (name in listOf("photo.jpg", "mask.png")) File(dir, name).outputStream().use {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(if (name.endsWith("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
        }
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        // The override runs inside the model's load, before the start schedules the download, so
        // the scheduled work already targets the local server's domain.
        val app = OrganizerFromMenu().start { AppOptions.setDomainOverride(server.domain) }
        val random = YoModel.landscapeManager.randomController
        val id = LandscapeServer.resolveFenneRenId("2001")
        val cache = File(LandscapeServer.resolveCachePath("2001"))
        // the work the start scheduled, then the file downloads it queued, as WorkManager runs them
        val work = WorkManager.getInstance(app.activity)
        // The stored input is read on a separate thread because Room refuses database reads on the
        // main thread, where the test runs.
        fun inputOf(id: UUID) = Executors.newSingleThreadExecutor().submit(Callable {
            WorkManagerImpl.getInstance(app.activity).workDatabase.workSpecDao().getWorkSpec(id.toString())!!.input
        }).get()
        // single() fails if the start scheduled none, or more than one.
        val scheduled = work.getWorkInfosForUniqueWork("random_landscape_download").get().single()
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(DownloadRandomLandscapeWorker::class.java, inputOf(scheduled.id)))
        // The downloads' own results go unchecked here; the cache assertion below shows whether
        // they wrote the files.
        for (download in work.getWorkInfosByTag(FileDownloadWorker::class.java.name).get()) WorkRun.run(FileDownloadWorker::class.java, inputOf(download.id))
        assertEquals("downloaded", id, random.nextId)
        assertTrue("its files cached", File(cache, "photo.jpg").length() > 0 && File(cache, "mask.png").length() > 0)

        app.open()
        val tile = app.model().categories.value!!.first { it.categoryId == "random" }.items[0]
        assertEquals("the tile shows it", LandscapeServer.resolvePhotoThumbnailUrl("2001"), tile.thumbnailUrl)
        // "#random" is the tile's id, not the landscape's; the open task resolves it to the
        // downloaded landscape's id.
        app.choose("#random")
        AppStart.runMainLooper(5000) { (app.main.win.openLandscapeTask as? OpenLandscapeTask)?.landscapeId == id }
        assertEquals("the window opens it", id, (app.main.win.openLandscapeTask as? OpenLandscapeTask)?.landscapeId)
        AppStart.runMainLooper(20000) { app.shownId() == id }
        assertEquals("the window shows it", id, app.shownId())
        // The location keeps "#random" rather than the resolved id.
        assertEquals("#random", YoModel.landscapeManager.findLandscapeIdForLocationId(YoModel.locationManager.selectedLocationId))
    }
}
