/*
 * Builds a minimal Pixi renderer on Robolectric's main looper and plays a five-frame MovieClip
 * through a TrackScript. A script started with play off stays on frame 0 but keeps running, while
 * one with play on reaches frame 4 and ends complete rather than cancelled. The thread controller
 * is registered for the current thread and set as the main one before the renderer is created,
 * because the renderer takes it in its init.
 */
package app.track

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import rs.lib.mp.pixi.AtlasUvMapper
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Rect2
import yo.activity.AppStart

/**
 * A track script (the horses' steps, the actors' one-shot animations) plays its clip over the
 * frame timer to the last frame and finishes there; while its play is off the clip holds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrackScriptTest {
    @Test
    fun aTrackPlaysToItsLastFrameAndFinishesButHoldsWhileItsPlayIsOff() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        val renderer = object : PixiRenderer("test") {
            init {
                threadController = controller
            }

            // The renderer never draws and does no setup; it only owns the texture manager that
            // the clips' texture registers with.
            override fun shouldDispatchDraw() = false
            override fun onInitialize() {}
            override fun createTextureManager() = MpTextureManager(this)
        }
        val texture = MpTexture(renderer.textureManager, 0).also { renderer.textureManager.registerTexture(it) }
        fun track(): Pair<MovieClip, TrackScript> {
            // All five frames map the same 16-by-16 region of one texture, so the frames are
            // numbered 0 to 4.
            val clip = MovieClip(Array(5) { AtlasUvMapper(texture, Rect2(0f, 0f, 16f, 16f)) })
            DisplayObjectContainer().addChild(clip)
            return clip to TrackScript(MovieClipPlayer(clip))
        }

        val (held, off) = track()
        off.setPlay(false)
        off.start()
        // The predicate never holds, so the looper runs for the whole 500 ms.
        AppStart.runMainLooper(500) { false }
        assertEquals(0, held.currentFrame)
        assertTrue(off.running)

        val (clip, script) = track()
        script.start()
        AppStart.runMainLooper(2000) { !script.running }
        assertFalse(script.running)
        assertTrue("finished, not cancelled", script.isComplete())
        assertEquals(4, clip.currentFrame)
    }
}
