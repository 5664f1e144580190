/*
 * Serves a location and a partly cloudy weather file from a temporary folder through a local
 * server used as the HTTP proxy, then starts the app until the landscape's root part is attached.
 * The CumulusBox is looked up by walking the render stage on the GL thread each time it is needed.
 * The test waits for clouds, calls the controller's requestStop, which runs what the timer's tick
 * runs, and waits for an attached cloud animation and for further draws. Last, it lets the start's
 * own spawns end, schedules a play's spawns, and checks that no more than five new animations
 * appear.
 */
package yo.activity

import app.clouds.CumulusBox
import app.debug.MainFragment
import app.host.Host
import landscape2.Landscape
import org.junit.After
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
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import java.io.File
import java.time.Instant

/**
 * The landscape from the start in partly cloudy weather: the cumulus spawn its controller's timer
 * runs (the clip atlas's load, then a spawn on a cloud) puts a cloud animation on a cloud, and the
 * GL thread goes on drawing; a play's scheduled spawns then stop at one per clip.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CumulusSpawnTest {
    /**
     * The folder is fresh for each test, and the server serves the files in it.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: LocalServer

    @After
    fun tearDown() {
        // The override set during the model load points at this server, so it is cleared before
        // the server closes.
        AppOptions.setDomainOverride(null)
        server.close()
    }

    @Test
    fun aCumulusSpawnAnimatesACloudWithTheGlThreadDrawing() {
        File(folder.root, "world.json").writeText(
            """{"l": {"id": "2640729", "name": "Oxford", "path": "6295630/2635167/6269131/2640729", "latitude": 51.75, "longitude": -1.26, "e_time_zone": "+00:00"}}"""
        )
        // The update time is the present instant, so the weather reads as current.
        File(folder.root, "current.json").writeText(
            """{"httpHeaders": {"maxAge": "3600"}, "weather": {"updateTime": {"value": "${Instant.now()}"},
               "provider": {"id": "metno"}, "temperature": {"value": "7"}, "sky": {"clouds": {"value": "partlyCloudy"}}}}"""
        )
        server = LocalServer(folder.root).start()
        server.useAsHttpProxy()
        // Plain HTTP requests, which the local server answers.
        ServerConfig.secureAllowed = false
        // The override is set in the model load's callback, before the start, so the app's
        // requests go to the server's domain.
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
        var activity: MainActivity? = null
        AppStart.start(30000) { activity = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        val landscape = landscapeOf(activity!!)!!
        val thread = landscape.threadController
        fun cumulus() = onGlThread(thread) { find(landscape.context.getRenderStage()) }
        AppStart.runMainLooper(20000) { cumulus()?.getCloudField()?.clouds()?.isNotEmpty() == true }
        val box = checkNotNull(cumulus()) { "no cumulus box" }
        assertTrue("cumulus clouds", onGlThread(thread) { box.getCloudField().clouds().isNotEmpty() })

        // what the timer's tick runs
        onGlThread(thread) { box.getController()!!.requestStop() }
        // Counts only the clouds whose animation is attached to the cloud itself.
        fun animated() = onGlThread(thread) { box.getCloudField().clouds().count { it.animation?.parent == it } }
        AppStart.runMainLooper(10000) { animated() > 0 }
        assertTrue("a cloud animation attached to its cloud", animated() > 0)
        val draws = ShadowGles20.drawCount
        AppStart.runMainLooper(10000) { ShadowGles20.drawCount > draws + 10 }
        assertTrue("the landscape draws on", ShadowGles20.drawCount > draws + 10)

        // a play's scheduled spawns stop at one per clip, however many clouds float
        fun spawned() = onGlThread(thread) { box.getCloudField().clouds().count { it.animation != null } }
        // The condition never holds, so the full 15 s pass.
        AppStart.runMainLooper(15000) { false } // the start's own play spawns, 400 ms apart, end
        val before = spawned()
        // More than five free clouds beyond the animated ones, so a cap of five cannot come from
        // running out of clouds.
        assertTrue("more free clouds than clips", onGlThread(thread) { box.getCloudField().clouds().size } > before + 5)
        onGlThread(thread) { box.getCloudField().getHelper().scheduleSpawns() }
        // When the cap holds, this wait runs its full 30 s.
        AppStart.runMainLooper(30000) { spawned() > before + 5 }
        assertTrue("at most five spawns", spawned() <= before + 5)
    }

    /**
     * Depth-first, returning the first CumulusBox found; the children are copied before the loop,
     * so a change to the tree during the walk does not disturb it.
     */
    private fun find(d: DisplayObject): CumulusBox? {
        if (d is CumulusBox) return d
        if (d is DisplayObjectContainer) for (c in d.children.toList()) find(c)?.let { return it }
        return null
    }

    private fun landscapeOf(activity: MainActivity): Landscape? {
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        // Any throw along the chain, such as before the GL view is set up, becomes null.
        return runCatching { fragment.win.glView.screen.landscapeNest.landscape }.getOrNull()
    }
}
