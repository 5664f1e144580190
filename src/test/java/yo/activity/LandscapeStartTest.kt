package yo.activity

import app.debug.MainFragment
import app.landscape.items.BirdSpawner
import app.landscape2.BackLandLayer
import app.landscape2.FrontLandLayer
import app.landscape2.MountainsLayer
import app.scene.village.HouseSleeper
import app.scene.village.Lantern
import app.scene.village.Village
import app.scene.village.VillageScreen
import app.weather.precip.PrecipBox
import landscape.airplane.AirplaneSpawner
import landscape.sky.ClassicSkyController
import landscape2.Landscape
import landscape2.LandscapePart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication

/**
 * The main screen's landscape from the start, with the GL stand-in: the surface is made, the
 * window's preload loads the landscape of the first location, and the landscape sets up its
 * layers (sky, mountains, land, precipitation), its village scene and the spawners of its actors.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeStartTest {
    @Test
    fun theFirstLocationsLandscapeLoadsWithItsLayersSceneAndSpawners() {
        var activity: MainActivity? = null
        AppStart.start(20000) { activity = it; landscapeOf(it) != null }
        val landscape = landscapeOf(activity!!)
        assertNotNull("landscape set up by the window's preload", landscape)
        assertNotNull("landscape info", landscape!!.info)
        val parts = ArrayList<LandscapePart>()
        collect(landscape.rootPart, parts)
        fun count(type: Class<*>) = parts.count { type.isInstance(it) }
        // The layers.
        assertEquals("sky", 1, count(ClassicSkyController::class.java))
        assertEquals("mountains", 1, count(MountainsLayer::class.java))
        assertEquals("front land", 1, count(FrontLandLayer::class.java))
        assertEquals("back land", 1, count(BackLandLayer::class.java))
        assertEquals("precipitation", 1, count(PrecipBox::class.java))
        // The village scene with its houses and street lanterns.
        assertEquals("village screen", 1, count(VillageScreen::class.java))
        assertEquals("village", 1, count(Village::class.java))
        assertTrue("houses", count(HouseSleeper::class.java) >= 3)
        assertTrue("lanterns", count(Lantern::class.java) >= 1)
        // The spawners that create the actors.
        assertEquals("birds", 1, count(BirdSpawner::class.java))
        assertEquals("planes", 1, count(AirplaneSpawner::class.java))
        assertTrue("every part initialized", parts.all { it.initialized })
        assertTrue("GL state queried through the stand-in", ShadowGles20.callCount > 0)
        // The landscape's frames are drawn.
        AppStart.runMainLooper(15000) { ShadowGles20.drawCount > 0 }
        assertTrue("frames drawn", ShadowGles20.drawCount > 0)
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
