package rs.lib.mp.gl.actor

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import rs.lib.mp.pixi.DisplayObjectContainer
import script.Script

/**
 * The runaway car's crossing: the actor moves at vx (units per second) over the frames' deltas
 * (ms) and the tween finishes once the actor has fully left the bounds, half its width past them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActorMoveTweenTest {
    @Before
    fun setUp() {
        // Display objects are bound to the thread host current when they are built.
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    private fun car(x: Float, vx: Float): PhysicsActor {
        val actor = PhysicsActor(DisplayObjectContainer())
        actor.setWidth(40f)
        actor.setWorldX(x)
        actor.vx = vx
        return actor
    }

    private fun tween(actor: PhysicsActor, finishes: MutableList<Script>): ActorMoveTween {
        val tween = ActorMoveTween(actor)
        tween.x = 0f
        tween.y = 400f
        tween.listener = Script.Listener { finishes.add(it) }
        tween.setPlay(true)
        tween.start()
        return tween
    }

    @Test
    fun carEnteringFromTheLeftCrossesAndFinishesPastTheRightEdge() {
        val actor = car(-20f, 100f)
        val finishes = ArrayList<Script>()
        val tween = tween(actor, finishes)
        // 4 s at 100 per second: from -20 to 380, still inside
        repeat(250) { tween.tick(16L) }
        assertEquals(380f, actor.worldX, 0.05f)
        assertTrue(tween.running)
        // About 0.4 s more reaches 420, half the car past the end bound: clamped there, finished
        val frames = ticksUntilFinished(tween, 16L)
        assertTrue("frames=$frames", frames in 25..27)
        assertEquals(420f, actor.worldX, 0.001f)
        assertFalse(tween.running)
        assertEquals(listOf<Script>(tween), finishes)
        assertFalse(tween.isCancelled)
    }

    @Test
    fun carEnteringFromTheRightMovesLeftUntilItLeaves() {
        val actor = car(420f, -200f)
        val finishes = ArrayList<Script>()
        val tween = tween(actor, finishes)
        tween.tick(100L)
        assertEquals(400f, actor.worldX, 0.01f)
        assertTrue(tween.running)
        // 20 per frame: at -20 after 21 frames, past it on the 22nd
        assertEquals(22, ticksUntilFinished(tween, 100L))
        assertEquals(-20f, actor.worldX, 0.001f)
        assertEquals(1, finishes.size)
    }

    @Test
    fun pausedTweenDoesNotMoveTheCar() {
        val actor = car(100f, 100f)
        val tween = tween(actor, ArrayList())
        tween.setPlay(false)
        repeat(10) { tween.tick(100L) }
        assertEquals(100f, actor.worldX, 0.01f)
        tween.setPlay(true)
        tween.tick(100L)
        assertEquals(110f, actor.worldX, 0.01f)
    }

    @Test
    fun cancelledTweenReportsItsFinishAsCancelled() {
        val actor = car(100f, 100f)
        val finishes = ArrayList<Script>()
        val tween = tween(actor, finishes)
        tween.tick(100L)
        tween.cancel()
        assertEquals(1, finishes.size)
        assertTrue(finishes[0].isCancelled)
        assertFalse(tween.running)
        assertEquals(110f, actor.worldX, 0.01f)
    }

    /** Ticks the tween frame by frame, as the car's ticker does, until it finishes. */
    private fun ticksUntilFinished(tween: ActorMoveTween, frameMs: Long): Int {
        var frames = 0
        while (tween.running && frames < 10000) {
            tween.tick(frameMs)
            frames++
        }
        return frames
    }
}
