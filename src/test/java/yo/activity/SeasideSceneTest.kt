package yo.activity

import app.debug.MainFragment
import app.math.LampView
import app.seaside.SeasideLandscape
import app.time.TimeUtils
import landscape2.Landscape
import landscape2.LandscapePart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureDisplayObject
import seaside.objects.Sea
import seaside.objects.Yacht
import seaside.objects.YachtsPart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The seaside landscape chosen for the home after the start, as the organizer's Open writes it:
 * the main screen opens it in place of the village, its sea builds its parts on the landscape's own tree, by day the
 * yachts sail over the frames and by night (again after a day) the beacon's ray turns.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SeasideSceneTest {
    @Test
    fun theSeasideChosenForHomeOpensItsYachtsSailByDayAndItsBeaconTurnsByNight() {
        var started: MainActivity? = null
        AppStart.start(30000) { started = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        val activity = started!!
        YoModel.landscapeManager.selectLandscape("#home", "com.yowindow.seaside")
        AppStart.runMainLooper(20000) { (landscapeOf(activity) as? SeasideLandscape)?.rootPart?.isAttached() == true && ShadowGles20.drawCount > 0 }
        val landscape = landscapeOf(activity)
        assertTrue("the seaside is shown", landscape is SeasideLandscape)
        // the landscape's parts attach on the GL thread, after its root
        val parts = ArrayList<LandscapePart>()
        AppStart.runMainLooper(5000) { onGlThread(landscape!!.threadController) { parts.clear(); collect(landscape.rootPart, parts); parts.filterIsInstance<Sea>().singleOrNull()?.isAttached() == true && parts.any { it is YachtsPart } } }
        assertTrue("the sea attached", parts.filterIsInstance<Sea>().single().isAttached())

        val controller = landscape!!.context.getMomentController()
        // tomorrow (a time before the present is the live moment) at 3:00: the beacon stands by the sea
        val tomorrow = TimeUtils.startOfDay(controller.moment.localMs) + 24 * 3_600_000L
        val sea = parts.filterIsInstance<Sea>().single()
        fun rays() = onGlThread(landscape.threadController) { (sea.getDob() as DisplayObjectContainer).children.filterIsInstance<LampView>().map { (it.children.first() as TextureDisplayObject).corners?.toList() } }
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(tomorrow + 3 * 3_600_000L) }
        AppStart.runMainLooper(3000) { rays().isNotEmpty() }
        assertEquals("the beacon at night", 1, rays().size)

        // noon
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(tomorrow + 12 * 3_600_000L) }
        val yachtsPart = parts.filterIsInstance<YachtsPart>().single()
        fun yachtXs() = onGlThread(landscape.threadController) { yachtsPart.children.filterIsInstance<Yacht>().map { it.boat.x } }
        AppStart.runMainLooper(3000) { yachtXs().isNotEmpty() }
        val xs = yachtXs()
        assertTrue("yachts by day", xs.isNotEmpty())
        AppStart.runMainLooper(2000) { false }
        assertNotEquals("yachts move", xs, yachtXs())
        assertEquals("no beacon by day", 0, rays().size)

        // 23:00: the beacon again, and its ray turns
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(tomorrow + 23 * 3_600_000L) }
        AppStart.runMainLooper(3000) { rays().isNotEmpty() }
        val ray = rays()
        assertEquals("the beacon the next night", 1, ray.size)
        AppStart.runMainLooper(1000) { false }
        assertNotEquals("the beacon turns", ray, rays())
    }

    private fun landscapeOf(activity: MainActivity): Landscape? {
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        return runCatching { fragment.win.glView.screen.landscapeNest.landscape }.getOrNull()
    }

    private fun collect(part: LandscapePart, into: MutableList<LandscapePart>) {
        into.add(part)
        for (child in part.children.toList()) collect(child, into)
    }
}
