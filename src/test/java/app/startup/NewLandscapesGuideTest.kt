/*
 * Checks, from a Robolectric start against a local server, that a landscape newly listed for the
 * home location makes the startup guide chain show the new-landscapes guide. The test rewrites
 * world.json and runs the location-info download worker twice. After the second run it checks
 * which landscape waits to be notified about and which one is marked for redownload. It then
 * starts the main activity and waits until the guide's caption is visible on the GL screen.
 * Finally it taps the landscape button on the GL thread and waits until nothing is left to notify
 * about. screenOf and textsOf read the screen's display tree, and tearDown closes the server that
 * the test starts.
 */
package app.startup

import androidx.work.Data
import androidx.work.ListenableWorker
import app.debug.MainFragment
import app.host.Host
import app.tablet.LandscapeHudScreen
import app.text.TextField
import app.time.TimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.core.options.AppOptions
import yo.core.options.GeneralOptions
import yo.host.YoWindowApplication
import yo.host.worker.DownloadLocationInfoWorker
import yo.host.worker.WorkRun
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import java.io.File

/**
 * The new-landscapes guide from the start: the home location's info, downloaded again, lists a
 * landscape it didn't list before (and a newer version of another, which is to be downloaded
 * again); the start's guide chain points the landscape button at the landscape collection under
 * "New landscapes added", and opening it marks the landscape notified.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewLandscapesGuideTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Assigned when the test starts the server; tearDown closes it after the test.
     */
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun aLandscapeNewToTheHomeLocationIsOfferedByTheGuide() {
        val world = File(folder.root, "world.json")
        // Replaces the whole of world.json in the folder handed to LocalServer. The next worker
        // run therefore reads only this answer: digest fills e_digest and landscapes fills the
        // home's landscape list.
        fun answer(digest: String, landscapes: String) = world.writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "2635167/6269131/2640729", "latitude": 51.75, "longitude": -1.26,
               "e_time_zone": "01:00", "e_digest": "$digest", "landscapes": {"l": [$landscapes]}}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        // Plain HTTP and the server's domain send the app's downloads to the local server.
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        AppStart.makeProviders()
        Host.loadModelAsync {
            // Set again once the model has loaded, so that the override holds for the downloads
            // that follow the load.
            AppOptions.setDomainOverride(server.domain)
            // The fixed home and the finished tutorial and swipe hints keep the first-run guides
            // out of the chain.
            YoModel.locationManager.setFixedHomeId("gn:2640729")
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
        }
        // The worker's input names the home's resolved id, the same id that
        // findLandscapesToNotifyAbout is asked about below.
        val home = Data.Builder().putString("resolvedId", "gn:2640729").putString("clientItem", "home").build()
        // The first run gives the baseline: Meadow v1 is known, so nothing is new yet.
        answer("d1", """{"id": "101", "name": "Meadow", "v": 1}""")
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(DownloadLocationInfoWorker::class.java, home))
        // the home's info, downloaded again: a landscape added, and a newer version of the other
        answer("d2", """{"id": "101", "name": "Meadow", "v": 2}, {"id": "102", "name": "River", "v": 1}""")
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(DownloadLocationInfoWorker::class.java, home))
        // Only 102 is new. 101 is listed again with v 2, so it is not notified about; instead it
        // is marked for redownload.
        assertEquals(listOf("102"), LocationLandscapeUtil.findLandscapesToNotifyAbout("gn:2640729").toList())
        assertTrue(LandscapeInfoCollection.getOrNull(LandscapeServer.resolveFenneRenId("101"))!!.isRedownloadPending())

        var activity: MainActivity? = null
        // The predicate keeps the latest activity and turns true once the visible texts of the
        // preloaded screen include the guide's caption; the wait is capped at 40000 ms.
        AppStart.start(40000) { activity = it; screenOf(it)?.let { s -> "New landscapes added" in textsOf(s) } == true }
        val screen = screenOf(activity!!)!!
        assertTrue(textsOf(screen).toString(), "New landscapes added" in textsOf(screen))
        // The caption alone could come from elsewhere, so the chain's current guide is checked
        // too.
        assertTrue((activity!!.getCurrentFragment() as MainFragment).win.surfaceSource.currentGuide is NewLandscapesGuide)

        // the landscape button now opens the collection, and the new landscape counts as notified
        onGlThread(screen.threadController) { screen.landscapeButton.tapHandler.invoke() }
        // The notified mark is set after the tap, so the main looper runs until the list empties.
        // The next line then fails if the 5000 ms pass first.
        AppStart.runMainLooper(5000) { LocationLandscapeUtil.findLandscapesToNotifyAbout("gn:2640729").isEmpty() }
        assertEquals(emptyList<String>(), LocationLandscapeUtil.findLandscapesToNotifyAbout("gn:2640729").toList())
    }

    /**
     * Returns null while the current fragment isn't a MainFragment, before preload completes, or
     * when reading the screen throws, so polling callers just keep waiting.
     */
    private fun screenOf(a: MainActivity): LandscapeHudScreen? {
        val f = a.getCurrentFragment() as? MainFragment ?: return null
        return runCatching { f.win.glView.screen.takeIf { f.win.isPreloadCompleted } }.getOrNull()
    }

    /**
     * Depth-first walk that skips an invisible object together with its whole subtree and keeps
     * non-empty TextField texts in tree order. Children are copied before each descent.
     */
    private fun textsOf(o: DisplayObject): List<String> {
        val texts = ArrayList<String>()
        fun walk(d: DisplayObject) {
            if (!d.isVisible) return
            if (d is TextField && d.getText().isNotEmpty()) texts.add(d.getText())
            if (d is DisplayObjectContainer) d.children.toList().forEach { walk(it) }
        }
        walk(o)
        return texts
    }
}
