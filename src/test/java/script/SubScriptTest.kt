/*
 * Drives Script's sub-script handling with Walk, a script that adds each frame's time to a total
 * and finishes once the total reaches its length. The owner's own total shows which frames it
 * received. It stays at 0 while a sub-script runs, and it grows again in the frame the sub-script
 * completes and in the frame after one is cancelled. The second test checks that a script which
 * finishes inside onRun can be started a second time.
 */
package script

import app.time.TimelineController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * An actor's script hands the frames to the sub-script it runs (a walk inside a longer errand):
 * the owner waits while the sub-script runs, goes on once it has ended, and its callback hears a
 * completed sub-script only.
 */
class SubScriptTest {
    private class Walk(private val ms: Long) : Script() {
        var walked = 0L

        /**
         * sortTime is the frame's delta as passed to the timeline, so a 1000 ms walk fed 400 ms
         * frames finishes on the third, at 1200.
         */
        override fun onAdvance(sortTime: Long) {
            walked += sortTime
            if (walked >= ms) finish()
        }
    }

    @Test
    fun ownerWaitsForItsSubScriptAndHearsOnlyACompletion() {
        val timeline = TimelineController()
        timeline.setActive(true)
        val owner = Walk(60000L)
        owner.ticker = timeline
        owner.start()
        val heard = ArrayList<Script>()
        val callback = object : Script.Callback2 {
            override fun invoke(value: Script) {
                heard.add(value)
            }
        }
        val walk = Walk(1000L)
        owner.runSubScript(walk, callback)
        repeat(2) { timeline.setCurrentTime(400L) }
        assertEquals("the owner waits", 0L, owner.walked)
        assertTrue(walk.running)
        // This frame ends the walk, and the owner gets the same 400 ms, taking its total from 0 to
        // 400.
        timeline.setCurrentTime(400L)
        assertTrue(walk.isComplete())
        assertEquals(listOf<Script>(walk), heard)
        assertEquals("and goes on from the frame the walk ended in", 400L, owner.walked)

        val stopped = Walk(1000L)
        owner.runSubScript(stopped, callback)
        timeline.setCurrentTime(400L)
        assertEquals(400L, owner.walked)
        // Cancelled after one frame: the callback is not called, yet the owner is released and
        // gets the next frame.
        stopped.cancel()
        assertEquals("a cancelled sub-script is not reported", 1, heard.size)
        timeline.setCurrentTime(400L)
        assertEquals(400L, stopped.walked)
        assertEquals("the owner goes on", 800L, owner.walked)
        assertTrue(owner.running)
    }

    @Test
    fun aScriptThatEndsInItsRunStartsAgain() {
        val once = object : Script() {
            var runs = 0

            override fun onRun() {
                // Finishes only on the first run, so the second start leaves the script running.
                if (runs++ == 0) finish()
            }
        }
        once.start()
        once.start()
        assertTrue(once.running)
    }
}
