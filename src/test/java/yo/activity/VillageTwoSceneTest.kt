package yo.activity

import app.debug.MainFragment
import app.village.WinterLandscape
import grandma.GrandmaMilkCow
import landscape2.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import village2.TractorActor
import village2.TractorScript
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.onGlThread
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The village2 landscape ("Experiment", WinterLandscape) chosen for the home after the start: its
 * life part loads its spines and creates its actors, and the landscape's "tractor" action (its
 * action bar's button) sends the tractor across the road: its run ends over the frames, on the
 * other side, and the tractor goes back to waiting; its "milk" action starts grandma's milking,
 * which runs on the frames. Once another landscape is chosen, the disposed grandpa no longer
 * follows the weather updates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VillageTwoSceneTest {
    @Test
    fun theVillageOpensItsTractorCrossesTheRoadAndGrandmaMilks() {
        var started: MainActivity? = null
        AppStart.start(30000) { started = it; landscapeOf(it)?.rootPart?.isAttached() == true }
        val activity = started!!
        YoModel.landscapeManager.selectLandscape("#home", NativeLandscapeIds.ID_LANDSCAPE_VILLAGE)
        AppStart.runMainLooper(30000) { (landscapeOf(activity) as? WinterLandscape)?.life?.isReady == true && ShadowGles20.drawCount > 0 }
        val landscape = landscapeOf(activity)
        assertTrue("the village2 landscape is shown", landscape is WinterLandscape)
        val life = (landscape as WinterLandscape).life
        // The scene takes actions once grandpa is loaded; the tractor loads its spine for its run
        // and joins the life part's stage.
        AppStart.runMainLooper(10000) { life.grandpaActor.isLoaded }
        onGlThread(landscape.threadController) { landscape.performAction("tractor") }
        // the life part's stage is read on the GL thread, where the tractor drives
        fun tractorOrNull() = onGlThread(landscape.threadController) { life.getRoot().children.filterIsInstance<TractorActor>().singleOrNull()?.takeIf { it.getScript() is TractorScript } }
        AppStart.runMainLooper(5000) { tractorOrNull() != null }
        val tractor = tractorOrNull()!!
        val run = tractor.getScript() as TractorScript
        val startX = onGlThread(landscape.threadController) { tractor.worldX }
        // the run's end and the next script (the wait) come in one GL-thread step: read them there
        fun ended() = onGlThread(landscape.threadController) { !run.running && tractor.getScript() !is TractorScript }
        AppStart.runMainLooper(30000) { ended() }
        assertFalse("the run ends by itself", run.running || run.isCancelled)
        val endX = onGlThread(landscape.threadController) { tractor.worldX }
        assertTrue("it crossed the road: $startX -> $endX", startX * endX < 0)
        assertTrue("the tractor waits again", ended())

        // grandma's milking, which her mood picks (at night among others), from the "milk" action:
        // the script starts and its commands run on the frames
        AppStart.runMainLooper(10000) { life.grandmaActor.isLoaded }
        onGlThread(landscape.threadController) { landscape.performAction("milk") }
        fun milking() = onGlThread(landscape.threadController) { life.grandmaActor.getScript() as? GrandmaMilkCow }
        AppStart.runMainLooper(5000) { milking() != null }
        val milk = milking()!!
        val draws = ShadowGles20.drawCount
        AppStart.runMainLooper(5000) { ShadowGles20.drawCount > draws + 30 }
        assertTrue("the milking started", onGlThread(landscape.threadController) { milk.isStarted })
        assertTrue("the frames go on", ShadowGles20.drawCount > draws + 30)

        // another landscape for the home: the village's grandpa is disposed and no longer follows
        // the weather updates of the window's context
        val grandpa = life.grandpaActor
        YoModel.landscapeManager.selectLandscape("#home", NativeLandscapeIds.ID_LANDSCAPE_SKY)
        AppStart.runMainLooper(30000) { grandpa.isDisposed() && landscapeOf(activity)?.rootPart?.isAttached() == true && landscapeOf(activity) !is WinterLandscape }
        val sky = landscapeOf(activity)!!
        val level = onGlThread(sky.threadController) {
            grandpa.getState2().setLevel(0.5f)
            sky.context.weatherState.updateEvent.emit(null)
            grandpa.getState2().getLevel()
        }
        assertEquals("a weather update leaves the disposed grandpa's mood", 0.5f, level, 0f)
    }

    private fun landscapeOf(activity: MainActivity): Landscape? {
        val fragment = activity.getCurrentFragment() as? MainFragment ?: return null
        return runCatching { fragment.win.glView.screen.landscapeNest.landscape }.getOrNull()
    }
}
