package yo.activity

import app.debug.MainFragment
import app.math.LampView
import app.scene.village.HouseSleeper
import app.scene.village.Lantern
import app.scene.village.VillageScreen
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
import seaside.objects.Sea
import seaside.objects.SeagullsPart
import seaside.objects.Yacht
import seaside.objects.YachtsPart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication

/**
 * The village scene over time, from the start: the moment is set as the landscape's swipe sets it
 * (the context's moment controller), and over the frames that follow the lanterns, the windows of
 * the residents who are up and the sea's beacon light at night and go dark by day, and the yachts
 * sail by day only; the seagulls' motor vessels put out one after another.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VillageSceneTest {
    @Test
    fun windowsLanternsBeaconAndYachtsFollowTheTimeOfDay() {
        var activity: MainActivity? = null
        AppStart.start(20000) { activity = it; landscapeOf(it) != null }
        val landscape = landscapeOf(activity!!)!!
        val parts = ArrayList<LandscapePart>()
        AppStart.runMainLooper(15000) {
            parts.clear()
            collect(landscape.rootPart, parts)
            parts.any { it is VillageScreen && it.isAttached() } && ShadowGles20.drawCount > 0
        }
        val houses = parts.filterIsInstance<HouseSleeper>()
        val lanterns = parts.filterIsInstance<Lantern>()
        val sea = parts.filterIsInstance<Sea>().single()
        val yachtsPart = parts.filterIsInstance<YachtsPart>().single()
        fun lit(part: LandscapePart) = (part.getDob() as DisplayObjectContainer).getChildByName("light_mc").isVisible
        fun beaconShown() = (sea.getDob() as DisplayObjectContainer).children.any { it is LampView }
        fun yachtXs() = yachtsPart.children.filterIsInstance<Yacht>().map { it.boat.x }
        val controller = landscape.context.getMomentController()
        // tomorrow: a time before the present is the live moment
        val dayStart = TimeUtils.startOfDay(controller.moment.localMs) + 24 * HOUR

        // 23:00: the Müllers (up 7 to 22) sleep, the tower is lit only at the weekend.
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(dayStart + 23 * HOUR) }
        AppStart.runMainLooper(3000) { false }
        val weekend = TimeUtils.getDayOfWeek(controller.moment.localTime) in listOf(1, 7)
        assertEquals(listOf(false, true, true, true, weekend, true, true), houses.map { lit(it) })
        assertTrue("lanterns at night", lanterns.all { lit(it) })
        assertTrue("beacon at night", beaconShown())
        assertEquals("no yachts at night", emptyList<Float>(), yachtXs())

        // 3:00: everyone sleeps, the lanterns stay on.
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(dayStart + 3 * HOUR) }
        AppStart.runMainLooper(3000) { false }
        assertTrue("windows dark at 3:00", houses.none { lit(it) })
        assertTrue("lanterns at 3:00", lanterns.all { lit(it) })

        // Noon: nothing lit, the yachts sail.
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(dayStart + 12 * HOUR) }
        AppStart.runMainLooper(3000) { false }
        assertTrue("nothing lit by day", houses.none { lit(it) } && lanterns.none { lit(it) } && !beaconShown())
        val xs = yachtXs()
        assertTrue("yachts by day", xs.isNotEmpty())
        AppStart.runMainLooper(2000) { false }
        assertNotEquals("yachts move", xs, yachtXs())

        // The seagull timer's vessel, started where the timer starts it (createSeagull and launchVessel, the
        // part's action "e"): the next comes while the first still sails. A vessel of the timer's own may sail too.
        val seagulls = parts.filterIsInstance<SeagullsPart>().single()
        val launched = List(2) {
            onGlThread(landscape.threadController) {
                val before = seagulls.children.toList()
                assertTrue(seagulls.performAction("e"))
                seagulls.children.single { it !in before }.getDob()
            }
        }
        val draws = ShadowGles20.drawCount
        AppStart.runMainLooper(2000) { false }
        val vessels = onGlThread(landscape.threadController) { launched.filter { it.isVisible && it.parent != null } }
        assertEquals("two vessels at sea", 2, vessels.distinct().size)
        assertTrue("frames go on", ShadowGles20.drawCount > draws)
    }

    private fun landscapeOf(activity: MainActivity): Landscape? {
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        // the landscape is set up on the GL thread; the window's preload finishes after it
        if (runCatching { fragment.win.isPreloadCompleted }.getOrNull() != true) return null
        val task = runCatching { fragment.win.getLoadTask() }.getOrNull() ?: return null
        val landscape = runCatching { task.getLandscape() }.getOrNull() ?: return null
        return if (landscape.isInitialized) landscape else null
    }

    private fun collect(part: LandscapePart, into: MutableList<LandscapePart>) {
        into.add(part)
        for (child in part.children.toList()) collect(child, into)
    }

    private companion object {
        const val HOUR = 3_600_000L
    }
}
