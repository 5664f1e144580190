package yo.activity

import app.creature.Man
import app.debug.MainFragment
import app.scene.Car
import app.scenery2.FirstLineHouse
import app.scenery2.WelriVexScene
import landscape2.Landscape
import landscape2.LandscapePart
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import util.DirectionUtil
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The town chosen for the home after the start, as the organizer's Open writes it: the main screen
 * opens it, its parts attach on the landscape's own tree (the street with its houses and doors),
 * the street's men walk, and over the frames a car of its traffic crosses to the edge of its range
 * and is released (disposed, its actor taken off the street).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TownSceneTest {
    @Test
    fun theTownChosenForHomeOpensItsMenWalkAndACarCrossesAndIsReleased() {
        var started: MainActivity? = null
        AppStart.start(30000) { started = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        val activity = started!!
        YoModel.landscapeManager.selectLandscape("#home", "com.yowindow.town")
        AppStart.runMainLooper(20000) { (landscapeOf(activity) as? WelriVexScene)?.rootPart?.isAttached() == true && ShadowGles20.drawCount > 0 }
        val landscape = landscapeOf(activity)
        assertTrue("the town is shown", landscape is WelriVexScene)
        // the landscape's parts attach on the GL thread, after its root
        val parts = ArrayList<LandscapePart>()
        fun housesAttached() = parts.filterIsInstance<FirstLineHouse>().let { it.size == 8 && it.all { h -> h.isAttached() } }
        AppStart.runMainLooper(5000) { onGlThread(landscape!!.threadController) { parts.clear(); collect(landscape.rootPart, parts); housesAttached() } }
        assertTrue("the street's houses attached", housesAttached())

        val street = (landscape as WelriVexScene).welriVex
        val startX = HashMap<Any, Float>()
        // the street is read on the GL thread, where its actors move
        AppStart.runMainLooper(60000) {
            onGlThread(landscape.threadController) {
                for (a in street.container.children.toList()) if (a is Man) startX.getOrPut(a) { a.getWorldX() } else if (a is Car) startX.getOrPut(a) { a.getWorldX() }
                startX.keys.any { it is Car && it.isDisposed }
            }
        }
        val men = startX.keys.filterIsInstance<Man>().filter { !it.isDisposed }
        assertTrue("men walk the street", men.any { it.getWorldX() != startX[it] })
        assertTrue("every man keeps his place on the street (crossing men walk at their base speed)", men.none { it.getWorldX().isNaN() || it.getWorldZ().isNaN() })
        val released = startX.keys.filterIsInstance<Car>().firstOrNull { it.isDisposed }
        assertTrue("a car crossed and was released", released != null)
        val x = released!!.getWorldX()
        assertTrue("it drove its way to the edge of its range", (x - startX[released]!!) * DirectionUtil.getDeltaX(released.direction) > 0 &&
            (x <= released.getMinX() || x >= released.getMaxX()))
        assertNull("its actor is off the street", released.parent)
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
