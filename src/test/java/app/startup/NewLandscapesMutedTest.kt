/*
 * Checks the startup path in which landscape notifications are turned off. The setup matches the
 * new-landscapes guide test: a local server, world.json rewritten between two runs of the download
 * worker, and a fixed home with the tutorial done. The one difference is
 * NotificationOptions.enableLandscapeNotifications set to false once the model loads. After the
 * second run landscape 102 still waits to be notified about. The main activity is then started
 * until the guide chain has any current guide, and that guide must not be the new-landscapes
 * guide. The pending list must also be empty, so the start marked the landscape notified without
 * offering it.
 */
package app.startup

import androidx.work.Data
import androidx.work.ListenableWorker
import app.debug.MainFragment
import app.host.Host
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
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.MainActivity
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.core.options.AppOptions
import yo.core.options.GeneralOptions
import app.settings2.NotificationOptions
import yo.host.YoWindowApplication
import yo.host.worker.DownloadLocationInfoWorker
import yo.host.worker.WorkRun
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The new-landscapes guide's other branch: with landscape notifications turned off in the settings,
 * a landscape new to the home location is marked notified at the start instead of offered, and the
 * chain goes on to the next guide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewLandscapesMutedTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        server.close()
    }

    @Test
    fun withLandscapeNotificationsOffANewLandscapeIsMarkedNotified() {
        val world = File(folder.root, "world.json")
        fun answer(digest: String, landscapes: String) = world.writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "2635167/6269131/2640729", "latitude": 51.75, "longitude": -1.26,
               "e_time_zone": "01:00", "e_digest": "$digest", "landscapes": {"l": [$landscapes]}}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppOptions.setDomainOverride(server.domain)
        AppStart.makeProviders()
        Host.loadModelAsync {
            AppOptions.setDomainOverride(server.domain)
            YoModel.locationManager.setFixedHomeId("gn:2640729")
            GeneralOptions.isTutorialComplete = true
            GeneralOptions.isTutorialInspectorComplete = true
            GeneralOptions.isWasHudSwipedDown = true
            GeneralOptions.isWasHudSwipedUp = true
            GeneralOptions.screenSwipeLastUseTimestamp = TimeUtils.now()
            // Set inside the load block, after the options load, as the domain override is.
            NotificationOptions.enableLandscapeNotifications = false
        }
        val home = Data.Builder().putString("resolvedId", "gn:2640729").putString("clientItem", "home").build()
        answer("d1", """{"id": "101", "name": "Meadow", "v": 1}""")
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(DownloadLocationInfoWorker::class.java, home))
        // the home's info, downloaded again: a landscape added
        answer("d2", """{"id": "101", "name": "Meadow", "v": 1}, {"id": "102", "name": "River", "v": 1}""")
        assertEquals(ListenableWorker.Result.success(), WorkRun.run(DownloadLocationInfoWorker::class.java, home))
        // Before the start the landscape is still pending; the muted setting has not cleared it.
        assertEquals(listOf("102"), LocationLandscapeUtil.findLandscapesToNotifyAbout("gn:2640729").toList())

        var activity: MainActivity? = null
        // Waits until the chain has reached any guide, which is the point at which the
        // new-landscapes step has been passed or skipped.
        AppStart.start(40000) { activity = it; guideOf(it) != null }
        // On failure the message names the guide that was shown.
        assertTrue(guideOf(activity!!).toString(), guideOf(activity!!) !is NewLandscapesGuide)
        // The pending list is empty without the guide ever showing: the start marked 102 notified.
        assertEquals(emptyList<String>(), LocationLandscapeUtil.findLandscapesToNotifyAbout("gn:2640729").toList())
    }

    /**
     * Each step is null-safe, and runCatching turns any exception into null, so the wait above
     * keeps polling instead of failing.
     */
    private fun guideOf(a: MainActivity) =
        runCatching { (a.getCurrentFragment() as? MainFragment)?.win?.surfaceSource?.currentGuide }.getOrNull()
}
