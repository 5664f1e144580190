package yo.activity

import app.debug.MainFragment
import app.time.TimeUtils
import app.landscape.actors.PumpkinActor2
import app.landscape.items.BirdSpawner
import app.util.DelayRange
import landscape.airplane.Airplane
import landscape.airplane.AirplaneSpawner
import landscape2.Landscape
import landscape2.LandscapePart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.lib.mp.pixi.DisplayObject
import seaside.objects.Yacht
import seaside.objects.YachtsPart
import spine.actor.SpineActor
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication

/**
 * The actors of the first location's landscape over frames, from the start: the bird spawner sends
 * a flock across and removes each bird that has left the view; the plane spawner's delay ends on
 * the frame ticker and its plane crosses the sky and is disposed past the far edge; a yacht sails
 * its channel (how its sail ends: HorizontalClampScriptTest); a pumpkin made for the landscape
 * takes its sprites' size; a spine actor's 45 degree turn follows the speed curve in the turning
 * family its animationPrefix names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActorsTest {
    @Test
    fun spawnedActorsCrossTheLandscapeAndAreReleased() {
        var activity: MainActivity? = null
        AppStart.start(20000) { activity = it; landscapeOf(it) != null }
        val landscape = landscapeOf(activity!!)!!
        // tomorrow noon: the yachts sail by day
        val controller = landscape.context.getMomentController()
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(TimeUtils.startOfDay(controller.moment.localMs) + 36 * 3_600_000L) }
        val parts = ArrayList<LandscapePart>()
        collect(landscape.rootPart, parts)
        val birdSpawner = parts.filterIsInstance<BirdSpawner>().single()
        val planeSpawner = parts.filterIsInstance<AirplaneSpawner>().single()
        val yachtsPart = parts.filterIsInstance<YachtsPart>().single()
        // A plane within seconds, as a landscape may set it before its parts attach: the spawner,
        // which the window has attached by now on the GL thread, is attached anew with it there.
        onGlThread(landscape.threadController) {
            planeSpawner.detach()
            planeSpawner.spawnDelayRange = DelayRange(1000f, 3000f)
            planeSpawner.attach()
        }

        val flock = ArrayList<DisplayObject>()
        var plane: Airplane? = null
        val yachts = ArrayList<Yacht>()
        val startX = HashMap<Yacht, Float>()
        fun sailed(yacht: Yacht) = yacht.isDisposed || (yacht.boat.worldX - startX[yacht]!!) * yacht.boat.vx > 0
        // The landscape's parts are read on its GL thread, where they are made.
        AppStart.runMainLooper(240000) {
            onGlThread(landscape.threadController) {
                if (flock.isEmpty()) flock.addAll(birdSpawner.getContainer().children)
                if (plane == null) plane = planeSpawner.getContainer().children.filterIsInstance<Airplane>().firstOrNull()
                for (yacht in yachtsPart.children.filterIsInstance<Yacht>()) {
                    if (yacht !in yachts) yachts.add(yacht).also { startX[yacht] = yacht.boat.worldX }
                }
                flock.any { it.parent == null } && plane?.isDisposed == true && yachts.any { sailed(it) }
            }
        }
        assertTrue("a flock spawned", flock.isNotEmpty())
        assertTrue("a bird that left the view is removed", flock.any { it.parent == null })
        assertNotNull("a plane spawned", plane)
        assertTrue("the plane is disposed once across", plane!!.isDisposed)
        assertNull("and taken off the landscape", plane!!.parent)
        assertTrue("a yacht sails its channel", yachts.any { sailed(it) })

        val pumpkin = onGlThread(landscape.threadController) { PumpkinActor2(landscape.view!!) }
        assertTrue("a pumpkin is as large as its sprites", pumpkin.width > 0f && pumpkin.height > 0f)

        val turnStart = onGlThread(landscape.threadController) {
            val actor = object : SpineActor(landscape.view!!) { val start45 get() = computeMotionSpeed("turning/45", 0f) }
            actor.animationPrefix = "turning"
            actor.start45
        }
        assertEquals("a 45 degree turn of the actor's own turning family starts at full speed", 1f, turnStart, 0f)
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
}
