/*
 * Checks DelayScript and SequenceScript against a TimelineController driven by hand, where each
 * setCurrentTime(400L) call counts as one 400 ms frame. The two helpers build an active timeline
 * and attach a delay to it as its ticker. The single delay is still running after two frames and
 * ends on the third. The sequence tests count frames the same way to check three things: only one
 * script runs at a time, finishEvent fires once, and cancelling stops the running script and
 * starts none of the rest.
 */
package script

import app.time.TimelineController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Delays and sequences over the renderer's timeline: each frame the renderer passes its delta in
 * ms to TimelineController.setCurrentTime, and a delay ends once the deltas add up to its timeout.
 */
class DelayScriptTest {
    private fun timeline(): TimelineController {
        val timeline = TimelineController()
        // Activated before any frame so that the deltas passed to setCurrentTime count toward the
        // delays.
        timeline.setActive(true)
        return timeline
    }

    private fun delay(timeline: TimelineController, ms: Long): DelayScript {
        val delay = DelayScript(ms)
        delay.ticker = timeline
        return delay
    }

    @Test
    fun delayEndsWhenTheFrameDeltasReachItsTimeout() {
        val timeline = timeline()
        val delay = delay(timeline, 1000L)
        delay.start()
        timeline.setCurrentTime(400L)
        timeline.setCurrentTime(400L)
        // 800 ms of 1000 have passed
        assertTrue(delay.running)
        // The third frame brings the total to 1200 ms, past the 1000 ms timeout, so the delay
        // stops as complete rather than cancelled.
        timeline.setCurrentTime(400L)
        assertFalse(delay.running)
        assertTrue(delay.isComplete())
    }

    @Test
    fun sequenceRunsItsScriptsOneAfterAnother() {
        val timeline = timeline()
        val first = delay(timeline, 1000L)
        val second = delay(timeline, 1000L)
        val sequence = SequenceScript()
        sequence.addScript(first)
        sequence.addScript(second)
        var finishes = 0
        sequence.finishEvent.addListenerNow(rs.core.event.ObjectEventListener<Any?> { finishes++ })
        sequence.start()
        assertTrue(first.running)
        assertFalse(second.isStarted)
        // The first delay ends on the third frame and the second takes over in that same frame;
        // the checks below show it still running after two more frames (800 ms of its own) and
        // ending only on the third.
        repeat(3) { timeline.setCurrentTime(400L) }
        assertTrue(first.isComplete())
        assertTrue(second.running)
        assertTrue(sequence.running)
        repeat(2) { timeline.setCurrentTime(400L) }
        assertTrue(second.running)
        timeline.setCurrentTime(400L)
        assertTrue(second.isComplete())
        assertTrue(sequence.isComplete())
        // The sequence reports its end once, not once per script it ran.
        assertEquals(1, finishes)
    }

    @Test
    fun cancellingASequenceCancelsItsRunningScriptAndStartsNoOther() {
        val timeline = timeline()
        val first = delay(timeline, 1000L)
        val second = delay(timeline, 1000L)
        val sequence = SequenceScript()
        sequence.addScript(first)
        sequence.addScript(second)
        sequence.start()
        timeline.setCurrentTime(400L)
        // Cancelled while the first delay is 400 ms in.
        sequence.cancel()
        assertTrue(first.isCancelled)
        assertTrue(sequence.isCancelled)
        // 2000 ms of frames would have ended both delays had either kept running; neither
        // completes, and the second never starts.
        repeat(5) { timeline.setCurrentTime(400L) }
        assertFalse(second.isStarted)
        assertFalse(first.isComplete())
    }
}
