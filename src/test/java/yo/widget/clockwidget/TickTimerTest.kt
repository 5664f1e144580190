/*
 * Drives TickTimer on Robolectric's paused main looper. setUp points the program's thread
 * controllers at that looper and initializes SystemContext. Each test then moves looper time by
 * hand and counts updateSignal emissions, so every scheduled tick is checked to the millisecond.
 */
package yo.widget.clockwidget

import android.os.Handler
import android.os.Looper
import app.system.SystemContext
import app.time.TimeService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import java.time.Duration

/**
 * The clock widgets' redraw clock: one update a second by default, a new interval from the next
 * delay on, an update on each system time change, and none once disposed (a second start or
 * dispose changes nothing).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TickTimerTest {
    @Before
    fun setUp() {
        // Both the current-thread and the main controller wrap the main looper, so work posted
        // through the registry runs only when advance moves the clock.
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
    }

    /**
     * idleFor runs, in order, every task that falls due within ms of looper time, and none after
     * it.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun updatesFollowTheIntervalAndTimeChangesUntilDisposed() {
        val timer = TickTimer()
        var updates = 0
        timer.updateSignal.add { updates++ }
        timer.start()
        // The second start must not add a second schedule: with two, the count after 1000 ms would
        // be 2, not 1.
        timer.start()

        advance(1000)
        assertEquals(1, updates)
        advance(1000)
        assertEquals(2, updates)

        // The new interval applies from the next delay: at 4000 ms nothing is due, and the update
        // comes at 5000.
        timer.setInterval(5000)
        advance(4000)
        assertEquals(2, updates)
        advance(1000)
        assertEquals(3, updates)

        // A time change updates at once, with no looper time passing.
        TimeService.timeSignal.emit()
        assertEquals(4, updates)

        timer.dispose()
        timer.dispose()
        // 10 s of ticks would give two more updates if anything were still scheduled; the repeated
        // dispose must not throw.
        advance(10000)
        TimeService.timeSignal.emit()
        assertEquals(4, updates)
    }

    @Test
    fun disposingFromAnUpdateLeavesNothingScheduled() {
        val timer = TickTimer()
        var updates = 0
        timer.updateSignal.add {
            updates++
            timer.dispose()
        }
        timer.start()

        advance(1000)
        assertEquals(1, updates)
        advance(10000)
        TimeService.timeSignal.emit()
        assertEquals(1, updates)
        // nextScheduledTaskTime is zero when the looper holds no pending task, so a dispose from
        // inside the handler must remove the next tick, not just silence it.
        assertEquals("nothing left scheduled", Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
