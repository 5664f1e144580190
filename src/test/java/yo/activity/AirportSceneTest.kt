package yo.activity

import airplane.CarsPart
import airplane.PlanePart
import airplane.PlanesPart
import airplane.RunawayCar
import airport.AirportLandscape
import app.debug.MainFragment
import app.host.Host
import landscape2.Landscape
import landscape2.LandscapePart
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The airport chosen for the home as the organizer's Open writes it, then the start: the main
 * screen opens it, its parts attach on the landscape's own tree, and over the frames a car of the
 * runaway crosses to the edge of the land and is released (disposed, its actor taken off), and the
 * first plane, a second after the start, goes through its take-off or landing to its end and is
 * disposed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AirportSceneTest {
    @Test
    fun theAirportChosenForHomeOpensAndItsCarsAndPlanesRunTheirCourse() {
        AppStart.makeProviders()
        Host.load(null)
        AppStart.runMainLooper(20000) { Host.isLoaded() }
        YoModel.landscapeManager.selectLandscape("#home", "com.yowindow.airport")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppStart.runMainLooper(20000) { (landscapeOf(activity) as? AirportLandscape)?.rootPart?.isAttached() == true && ShadowGles20.drawCount > 0 }
        val landscape = landscapeOf(activity)
        assertTrue("the airport is shown", landscape is AirportLandscape)
        val parts = ArrayList<LandscapePart>().also { collect(landscape!!.rootPart, it) }
        val carsPart = parts.filterIsInstance<CarsPart>().single()
        val planesPart = parts.filterIsInstance<PlanesPart>().single()
        val startX = HashMap<RunawayCar, Float>()
        var plane: PlanePart? = null
        // the parts live on the GL thread, where cars are added and attached
        AppStart.runMainLooper(120000) {
            onGlThread(landscape!!.threadController) {
                for (car in carsPart.children.filterIsInstance<RunawayCar>()) startX.getOrPut(car) { car.actor.getWorldX() }
                if (plane == null) plane = planesPart.takeOffLayer.children.filterIsInstance<PlanePart>().firstOrNull()
                startX.keys.any { it.isDisposed } && plane?.isDisposed == true
            }
        }
        assertTrue("a plane flew its script to the end and was disposed", plane?.isDisposed == true)
        val released = startX.keys.firstOrNull { it.isDisposed }
        assertTrue("a car crossed and was released", released != null)
        val actor = released!!.actor
        assertTrue("it drove on its way", (actor.getWorldX() - startX[released]!!) * actor.vx > 0)
        assertNull("its actor is off the road", actor.parent)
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
