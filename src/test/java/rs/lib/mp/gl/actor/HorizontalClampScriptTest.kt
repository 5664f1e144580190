package rs.lib.mp.gl.actor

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
import rs.lib.mp.pixi.DisplayObjectContainer
import script.Script

/**
 * A boat's sail along its channel (yachts, cutters): it moves at vx (units per second) over the
 * frames' deltas (ms) and its script finishes once the boat is half its width past the bound it
 * heads for, clamped there; the owner hears the finish once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HorizontalClampScriptTest {
    @Test
    fun boatSailingLeftFinishesPastTheStartOfItsChannel() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        val boat = PhysicsActor(DisplayObjectContainer())
        boat.setWidth(40f)
        boat.setWorldX(300f)
        boat.vx = -100f
        val sail = HorizontalClampScript(boat)
        sail.startX = 0f
        sail.endX = 800f
        var finishes = 0
        sail.finishCallback = object : Script.Callback2 {
            override fun invoke(value: Script) {
                finishes++
            }
        }
        sail.start()
        // 3 s at 100 per second: from 300 to 0, the channel's start, still sailing
        repeat(150) { sail.tick(20L) }
        assertEquals(0f, boat.worldX, 0.05f)
        assertTrue(sail.running)
        // 0.2 s more reaches -20, half the boat past the start: clamped there, finished
        repeat(11) { sail.tick(20L) }
        assertEquals(-20f, boat.worldX, 0.001f)
        assertFalse(sail.running)
        assertTrue(sail.isComplete())
        assertEquals(1, finishes)
    }
}
