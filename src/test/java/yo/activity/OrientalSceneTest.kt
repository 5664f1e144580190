package yo.activity

import app.cyvimex.CyviMexPart
import app.cyvimex.WalkingHorsesPart
import app.debug.MainFragment
import app.landscape.balloon.BalloonActor
import app.landscape.balloon.BalloonController
import app.pelvalix.PelvaLixScene
import landscape2.Landscape
import landscape2.LandscapePart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import script.SequenceScript
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

/**
 * The oriental landscape (the pagoda) chosen for the home after the start: the main screen opens it,
 * its parts attach on the landscape's own tree and, on a summer day, a horse walks in from the left
 * end of its area to the point it was sent to, then goes on to roam (its walk-in chain moves on to
 * its second script); a balloon asked for drifts with the wind at a height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrientalSceneTest {
    @Test
    fun theOrientalChosenForHomeOpensAndAHorseWalksIn() {
        var started: MainActivity? = null
        AppStart.start(30000) { started = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        val activity = started!!
        YoModel.landscapeManager.selectLandscape("#home", "com.yowindow.oriental")
        AppStart.runMainLooper(20000) { (landscapeOf(activity) as? PelvaLixScene)?.rootPart?.isAttached() == true && ShadowGles20.drawCount > 0 }
        val landscape = landscapeOf(activity)
        assertTrue("the oriental is shown", landscape is PelvaLixScene)
        // the landscape's parts attach on the GL thread, after its root
        val parts = ArrayList<LandscapePart>()
        AppStart.runMainLooper(5000) { onGlThread(landscape!!.threadController) { parts.clear(); collect(landscape.rootPart, parts); parts.any { it.dob?.name == "pagoda_mc" } } }
        assertEquals("the pagoda from the landscape's own tree", 1, parts.count { it.dob?.name == "pagoda_mc" && it.dob!!.parent?.name == "landscape" })

        // next July's noon: horses stay in in winter
        val controller = landscape!!.context.getMomentController()
        val summer = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = controller.moment.localMs
            add(Calendar.YEAR, 1); set(Calendar.MONTH, Calendar.JULY); set(Calendar.HOUR_OF_DAY, 12)
        }
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(summer.timeInMillis) }
        val horses = parts.filterIsInstance<WalkingHorsesPart>().single()
        // the horses are read on the GL thread, where they come and walk
        var part: CyviMexPart? = null
        var walkIn: SequenceScript? = null
        var walkInCount = 0
        var startX = 0f
        AppStart.runMainLooper(15000) {
            onGlThread(landscape.threadController) {
                part = horses.children.firstOrNull() as? CyviMexPart
                walkIn = part?.horse?.script as? SequenceScript
                walkInCount = walkIn?.scriptCount ?: 0
                startX = part?.horse?.worldX ?: 0f
                horses.children.isNotEmpty()
            }
        }
        assertTrue("a horse came with its walk-in", walkIn != null && walkInCount == 1)
        AppStart.runMainLooper(30000) { walkIn!!.scriptCount == 0 }
        assertEquals("the walk reached its point and the horse roams on", 0, walkIn!!.scriptCount)
        assertTrue("it walked in to the right", onGlThread(landscape.threadController) { part!!.horse.worldX } > startX)

        // a balloon, as the menu's surprise of that name asks the landscape's parts for one
        val balloons = parts.filterIsInstance<BalloonController>().single()
        val balloon = onGlThread(landscape.threadController) {
            landscape.rootPart.hasDescendantNamed("spawnBalloon")
            balloons.container.children.filterIsInstance<BalloonActor>().single()
        }
        val x = onGlThread(landscape.threadController) { balloon.worldX }
        AppStart.runMainLooper(10000) { abs(balloon.worldX - x) > 1f }
        assertTrue("the balloon drifts with the wind", abs(balloon.worldX - x) > 1f)
        assertFalse("and floats at a height", balloon.worldY.isNaN())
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
