/*
 * Starts the app, switches the home landscape to the town scene, and waits until the scene is
 * attached and has drawn at least once. It then walks the landscape's part tree on the GL thread
 * to find its two LightsLayer towers. Next it moves the moment controller to 23:00 and then to
 * noon of the next day. After each move it lets the main looper run until both towers' "lights"
 * children show the expected visibility, and asserts that the scene's darkness agrees. Every read
 * of parts goes through onGlThread.
 */
package yo.activity

import app.debug.MainFragment
import app.scenery2.LightsLayer
import app.scenery2.WelriVexScene
import app.time.TimeUtils
import landscape2.Landscape
import landscape2.LandscapePart
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The town chosen for the home after the start: its TV and cell towers show their lights at night
 * and hide them by day, as the moment moves (tomorrow's hours: a time set before now is the live
 * moment).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TownTowerLightsTest {
    @Test
    fun theTownTowersShowTheirLightsAtNightAndHideThemByDay() {
        var started: MainActivity? = null
        // The predicate records the activity and waits for any attached landscape before the town
        // scene is selected.
        AppStart.start(30000) { started = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        val activity = started!!
        YoModel.landscapeManager.selectLandscape("#home", "com.yowindow.town")
        // drawCount comes from the GL shadow's draw calls, so a value above 0 means the town scene
        // reached at least one frame.
        AppStart.runMainLooper(20000) { (landscapeOf(activity) as? WelriVexScene)?.rootPart?.isAttached() == true && ShadowGles20.drawCount > 0 }
        val landscape = landscapeOf(activity)!!
        // the landscape's parts attach on the GL thread, after its root
        var towers = emptyList<LightsLayer>()
        AppStart.runMainLooper(5000) {
            onGlThread(landscape.threadController) {
                // The list is rebuilt on each poll, so towers that attach later are picked up.
                towers = ArrayList<LandscapePart>().also { collect(landscape.rootPart, it) }.filterIsInstance<LightsLayer>()
                towers.size == 2 && towers.all { it.isAttached() }
            }
        }
        assertTrue("both towers attached", towers.size == 2 && towers.all { it.isAttached() })
        // Gives one Boolean per tower, in collection order. single throws, and so fails the test,
        // if a tower has no child named "lights" or more than one.
        fun lit() = onGlThread(landscape.threadController) { towers.map { tower -> tower.container.children.single { it.name == "lights" }.isVisible } }

        val controller = landscape.context.getMomentController()
        // startOfDay gives today's local midnight, and the added 24 hours give tomorrow's
        // midnight. From there, +23 h is 23:00 tomorrow and +12 h is noon tomorrow.
        val tomorrow = TimeUtils.startOfDay(controller.moment.localMs) + 24 * 3_600_000L
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(tomorrow + 23 * 3_600_000L) }
        // The looper's outcome is not checked here; the assertion below checks both the darkness
        // and the visibility.
        AppStart.runMainLooper(5000) { lit() == listOf(true, true) }
        assertTrue("lights on at night", landscape.context.light.isDark() && lit() == listOf(true, true))
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(tomorrow + 12 * 3_600_000L) }
        AppStart.runMainLooper(5000) { lit() == listOf(false, false) }
        assertTrue("lights off by day", !landscape.context.light.isDark() && lit() == listOf(false, false))
    }

    private fun landscapeOf(activity: MainActivity): Landscape? {
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        // runCatching turns a throw anywhere in the chain into null, which the polling callers
        // treat as "not ready yet".
        return runCatching { fragment.win.glView.screen.landscapeNest.landscape }.getOrNull()
    }

    private fun collect(part: LandscapePart, into: MutableList<LandscapePart>) {
        into.add(part)
        // The children are copied before the recursion, and each parent is added before its
        // children (depth-first).
        for (child in part.children.toList()) collect(child, into)
    }
}
