/*
 * Drives FrameTicker on Robolectric's main looper, advancing virtual time with idleFor, to check
 * when its DelayedTask entries fire. Tasks wait until setRunning(true) and hold while paused;
 * removed tasks never fire, and dispose calls run(true) on those still pending.
 */
package app.time

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FrameTickerTest {
    /**
     * Probe logs its name when run with false and its name plus "cancelled" when run with true, so
     * the log shows both firing and cancellation.
     */
    private class Probe(delay: Long, val log: MutableList<String>, val name: String) : DelayedTask(delay) {
        override fun run(value: Boolean) {
            log.add(if (value) "$name cancelled" else name)
        }
    }

    @Test
    fun tasksRunInDueOrderOnlyWhileRunning() {
        val log = ArrayList<String>()
        val ticker = FrameTicker()
        ticker.add(Probe(300L, log, "late"))
        ticker.add(Probe(100L, log, "early"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(emptyList<String>(), log)
        ticker.setRunning(true)
        // After 150 ms of running only the 100 ms task is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertEquals(listOf("early"), log)
        ticker.setPaused(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("early"), log)
        ticker.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("early", "late"), log)
    }

    @Test
    fun removedTasksNeverRunAndDisposeCancelsTheRest() {
        val log = ArrayList<String>()
        val ticker = FrameTicker()
        val a = Probe(50L, log, "a")
        ticker.add(a)
        ticker.add(Probe(1000L, log, "b"))
        ticker.remove(a)
        ticker.setRunning(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        ticker.dispose()
        assertEquals(listOf("b cancelled"), log)
    }
}
