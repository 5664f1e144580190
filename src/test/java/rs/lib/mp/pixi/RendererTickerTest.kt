package rs.lib.mp.pixi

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
import script.DelayScript

/**
 * The actors' scripts and spawn delays run on the renderer's ticker, which passes each frame's
 * delta on only while the renderer is active (an inactive ticker gives 0 ms).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RendererTickerTest {
    @Test
    fun aDelayOnTheRenderersTickerEndsOnceTheRendererIsActive() {
        val renderer = renderer()
        val delay = DelayScript(1000L)
        delay.ticker = renderer.ticker
        delay.start()
        repeat(3) { renderer.ticker.setCurrentTime(400L) }
        assertTrue("no time passes before the surface is up", delay.running)
        renderer.setActive(true)
        repeat(2) { renderer.ticker.setCurrentTime(400L) }
        assertTrue(delay.running)
        renderer.ticker.setCurrentTime(400L)
        assertFalse(delay.running)
        assertTrue(delay.isComplete())
    }

    /** The screen texture follows the viewport: after a resize each frame copies the new size. */
    @Test
    fun theScreenTextureTakesTheNewViewportSizeAtTheNextFrameEnd() {
        val renderer = renderer()
        renderer.stage = object : RenderStage(renderer) {}
        renderer.setViewport(800, 600)
        val texture = renderer.getScreenTexture()
        renderer.setViewport(600, 800)
        renderer.frameEndEvent()
        assertEquals(600, texture.getWidth())
        assertEquals(800, texture.getHeight())
    }

    /** A renderer on the main looper's thread controller, drawing nothing by itself. */
    private fun renderer(): PixiRenderer {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        return object : PixiRenderer("test") {
            override fun shouldDispatchDraw() = false
            override fun onInitialize() {}
            override fun createTextureManager() = MpTextureManager(this)
        }
    }
}
