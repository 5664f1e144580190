package app.debug

import airplane.PlanePart
import app.cyvimex.CyviMexPart
import app.cyvimex.WalkingHorsesPart
import app.pelvalix.PelvaLixScene
import landscape2.LandscapePart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import script.SequenceScript
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.activity.gl.onGlThread
import yo.host.YoWindowApplication
import yo.lib.mp.window.edit.openLandscapeTask
import java.util.Calendar
import java.util.TimeZone

/**
 * The organizer from the overflow menu's "Landscape", a tap on each of its live landscapes in turn
 * from the village the app starts with, and back to the village: each reaches the window and is
 * left for the next one, the ocean while its water still loads, the airport while a plane lands and
 * the pagoda with a horse roaming on a summer day, and the GL thread (the landscape, the HUD) stays
 * alive and drawing throughout.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeOrganizerWalkTest {
    @Test
    fun eachLandscapeIsChosenAndLeftWithTheGlThreadDrawing() {
        val app = OrganizerFromMenu().start()
        val ids = listOf("village2", "ocean", "station", "town", "valley", "airport", "sky", "seaside", "americana", "oriental", "village")
        for (id in ids.map { "com.yowindow.$it" }) {
            app.open()
            app.choose(id)
            AppStart.runMainLooper(30000) { app.shownId() == id }
            assertEquals("the window shows it", id, app.shownId())
            if (id == "com.yowindow.oriental") horseRoams(app)
            assertDrawing(app, id)
            if (id == "com.yowindow.airport") planeLands(app)
            if (id == "com.yowindow.sky") AppStart.runMainLooper(30000) { false } // past the left plane's touchdown
        }
    }

    /** Next July's noon on the pagoda (horses stay in in winter), until a horse roams after its walk-in. */
    private fun horseRoams(app: OrganizerFromMenu) {
        val landscape = app.main.win.glView.screen.landscapeNest.landscape as PelvaLixScene
        val controller = landscape.context.getMomentController()
        val summer = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = controller.moment.localMs
            add(Calendar.YEAR, 1); set(Calendar.MONTH, Calendar.JULY); set(Calendar.HOUR_OF_DAY, 12)
        }
        onGlThread(landscape.threadController) { controller.setInstantLocalTimeMs(summer.timeInMillis) }
        fun roaming() = onGlThread(landscape.threadController) {
            val parts = ArrayList<LandscapePart>()
            collect(landscape.rootPart, parts)
            val horse = parts.filterIsInstance<WalkingHorsesPart>().singleOrNull()?.children?.firstOrNull() as? CyviMexPart
            (horse?.horse?.script as? SequenceScript)?.scriptCount == 0
        }
        AppStart.runMainLooper(45000) { roaming() }
        assertTrue("a horse roams after its walk-in", roaming())
    }

    /** On the airport, until a plane flies in to land (descends, still in the air): the walk leaves it then. */
    private fun planeLands(app: OrganizerFromMenu) {
        val landscape = app.main.win.glView.screen.landscapeNest.landscape
        fun landing() = onGlThread(landscape.threadController) {
            val parts = ArrayList<LandscapePart>()
            collect(landscape.rootPart, parts)
            parts.filterIsInstance<PlanePart>().any { it.attached && it.actor.vy > 0f && it.actor.getWorldY() < 0f }
        }
        AppStart.runMainLooper(60000) { landing() }
        assertTrue("a plane lands", landing())
    }

    private fun assertDrawing(app: OrganizerFromMenu, id: String) {
        val draws = ShadowGles20.drawCount
        AppStart.runMainLooper(10000) { ShadowGles20.drawCount > draws + 10 }
        assertTrue("$id draws", ShadowGles20.drawCount > draws + 10)
        assertTrue("the GL thread runs", onGlThread(app.main.win.glThreadController) { true })
    }

    private fun collect(part: LandscapePart, into: MutableList<LandscapePart>) {
        into.add(part)
        for (child in part.children.toList()) collect(child, into)
    }
}

/**
 * The ocean chosen in the organizer and, about 1 s later while it still opens, the valley: the
 * window goes on to the valley (the ocean's open is dropped) and draws. A class of its own, as the
 * app starts once in a test's JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeOrganizerLaterChoiceTest {
    @Test
    fun aLandscapeChosenWhileTheOceanOpensIsShown() {
        val app = OrganizerFromMenu().start()
        val first = app.shownId()
        app.open()
        app.choose("com.yowindow.ocean")
        AppStart.runMainLooper(1000) { false }
        assertTrue("the ocean still opens", onGlThread(app.main.win.glThreadController) { app.main.win.openLandscapeTask?.isRunning == true })
        app.open()
        app.choose("com.yowindow.valley")
        AppStart.runMainLooper(30000) { app.shownId() != first }
        assertEquals("the window shows the later choice", "com.yowindow.valley", app.shownId())
        val draws = ShadowGles20.drawCount
        AppStart.runMainLooper(10000) { ShadowGles20.drawCount > draws + 10 }
        assertTrue("the valley draws", ShadowGles20.drawCount > draws + 10)
        assertTrue("the GL thread runs", onGlThread(app.main.win.glThreadController) { true })
    }
}
