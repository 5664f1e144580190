/*
 * Drives a BaseGlSurfaceView's renderer through pass, which advances the main looper in 4 ms steps
 * and waits for the GL thread after each one. One test checks callback order, the frame rate in
 * continuous mode and that onPause stops frames; the other checks that when-dirty mode draws only
 * on request and runs queued events.
 */
package app.glview

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** With no GL thread on the host, the GL stand-in drives the view's renderer on a GL thread of its own (ShadowGlSurfaceView). */
@RunWith(RobolectricTestRunner::class)
class BaseGlSurfaceViewTest {
    /**
     * Records the surface callbacks in the order they arrive and counts frames separately.
     */
    private class CountingRenderer : GLSurfaceView.Renderer {
        val log = ArrayList<String>()
        var frames = 0

        override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
            log.add("created")
        }

        override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
            log.add("changed ${width}x$height")
        }

        override fun onDrawFrame(gl: GL10) {
            frames++
        }
    }

    private class TestView(context: Context) : BaseGlSurfaceView(context)

    @Test
    fun surfaceCreatedChangedThenFramesWhileContinuous() {
        val view = TestView(RuntimeEnvironment.getApplication())
        val renderer = CountingRenderer()
        view.setRenderer(renderer)
        view.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        view.layout(0, 0, 320, 200)
        pass(view, 160)
        assertEquals(listOf("created", "changed 320x200"), renderer.log)
        /**
         * 160 ms is 40 steps of pass; in continuous mode the renderer must draw between 8 and 11
         * frames in that time.
         */
        assertTrue("frames ${renderer.frames}", renderer.frames in 8..11)

        view.onPause()
        val paused = renderer.frames
        /**
         * The same 160 ms after onPause must add no frame.
         */
        pass(view, 160)
        assertEquals(paused, renderer.frames)
    }

    @Test
    fun whenDirtyDrawsOnRequestAndRunsQueuedEvents() {
        val view = TestView(RuntimeEnvironment.getApplication())
        val renderer = CountingRenderer()
        view.setRenderer(renderer)
        view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        view.layout(0, 0, 100, 100)
        pass(view, 100)
        val afterLayout = renderer.frames
        // In when-dirty mode the layout itself may bring at most one frame.
        assertTrue(afterLayout <= 1)
        var ran = false
        // The event is queued before the render request; the next pass must have run it and drawn
        // exactly one more frame.
        view.queueEvent { ran = true }
        view.requestRender()
        pass(view, 100)
        assertTrue(ran)
        assertEquals(afterLayout + 1, renderer.frames)
    }

    /** Lets [ms] pass in steps; in each, the view's GL thread runs what fell due (a queued event marks its end). */
    private fun pass(view: BaseGlSurfaceView, ms: Long) {
        // Integer division sets the step count: 100 ms gives 25 steps, and a remainder under 4 ms
        // is dropped.
        repeat((ms / 4).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4))
            val done = CountDownLatch(1)
            view.queueEvent { done.countDown() }
            // The GL thread runs queued events in order, so the latch opens once it has worked
            // through everything queued before it; await gives up after a second.
            done.await(1, TimeUnit.SECONDS)
        }
    }
}
