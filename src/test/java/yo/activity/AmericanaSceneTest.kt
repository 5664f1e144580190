package yo.activity

import app.city.AmericanaLandscape
import app.debug.MainFragment
import app.scene.Car
import app.time.TimeUtils
import landscape2.Landscape
import org.junit.Assert.assertNotNull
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
 * The americana chosen for the home after the start, as the organizer's Open writes it, at night:
 * the main screen opens it in place of the village, its parts attach on the landscape's own tree
 * (the street's plots with their houses, lit rooms, doors and night windows), and over the frames a
 * car of the street crosses to the edge of the view and is released (disposed, taken off the street).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AmericanaSceneTest {
    @Test
    fun theAmericanaChosenForHomeOpensAndItsCarsCrossAndAreReleased() {
        var started: MainActivity? = null
        AppStart.start(30000) { started = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        val activity = started!!
        // tomorrow 22:00 (a time before the present is the live moment): the rooms light as the houses open
        val controller = landscapeOf(activity)!!.context.getMomentController()
        onGlThread(landscapeOf(activity)!!.threadController) { controller.setInstantLocalTimeMs(TimeUtils.startOfDay(controller.moment.localMs) + 46 * 3_600_000L) }
        YoModel.landscapeManager.selectLandscape("#home", "com.yowindow.americana")
        AppStart.runMainLooper(30000) { (landscapeOf(activity) as? AmericanaLandscape)?.rootPart?.isAttached() == true && ShadowGles20.drawCount > 0 }
        val landscape = landscapeOf(activity)
        assertTrue("the americana is shown", landscape is AmericanaLandscape)
        val street = (landscape as AmericanaLandscape).welriVex
        // the landscape's parts attach on the GL thread, after its root
        AppStart.runMainLooper(5000) { landscape.blocks.isAttached() }
        assertTrue("the street's plots attached", landscape.blocks.isAttached())
        val draws = ShadowGles20.drawCount
        val startX = HashMap<Car, Float>()
        // the street is read on the GL thread, where the cars drive
        AppStart.runMainLooper(60000) {
            onGlThread(landscape.threadController) {
                for (car in street.container.children.filterIsInstance<Car>()) startX.getOrPut(car) { car.getScreenX() }
                startX.keys.any { it.isDisposed }
            }
        }
        val released = startX.keys.firstOrNull { it.isDisposed }
        assertNotNull("a car crossed and was released", released)
        val car = released!!
        // vx is the car's speed; its direction is the way it drives
        assertTrue("it drove on its way", (car.getScreenX() - startX[car]!!) * DirectionUtil.sign(car.direction) > 0)
        assertNull("and is off the street", car.parent)
        assertTrue("the frames went on", ShadowGles20.drawCount > draws)
    }

    private fun landscapeOf(activity: MainActivity): Landscape? {
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        return runCatching { fragment.win.glView.screen.landscapeNest.landscape }.getOrNull()
    }
}
