package app.scene.village

import app.time.FireEvent
import app.time.FireMonitor
import app.time.Moment
import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.ObjectEventListener
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

/**
 * A house's window follows its resident's timetable (HouseSleeper's monitor of a "wake" and a
 * "sleep" event): the state at an hour is that of the last event at or before it, wrapping past
 * midnight, and a change of the moment reports a new state once.
 */
@RunWith(RobolectricTestRunner::class)
class HouseTimetableTest {
    private val moment = Moment()

    @Before
    fun mainThread() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    private fun monitor(wake: Float, sleep: Float, hour: Float): FireMonitor {
        at(hour)
        val monitor = FireMonitor(moment)
        monitor.setEvents(listOf(FireEvent(sleep, "sleep"), FireEvent(wake, "wake")))
        return monitor
    }

    private fun at(hour: Float) = moment.setLocalTimeMs(DAY + (hour * HOUR).toLong())

    @Test
    fun residentIsUpFromWakeToSleepAcrossMidnight() {
        // Up 10, asleep from 1:15 (Ivanovs); up 7, asleep from 22 (Müller).
        val late = monitor(10f, 1.25f, 0.5f)
        assertEquals("wake", late.getCurrentState())
        at(6f)
        assertEquals("sleep", late.getCurrentState())
        val early = monitor(7f, 22f, 23f)
        assertEquals("sleep", early.getCurrentState())
        at(7f)
        assertEquals("wake", early.getCurrentState())
    }

    @Test
    fun momentChangesReportEachNewStateOnce() {
        // Up 9, asleep from midnight (Virtanen).
        val monitor = monitor(9f, 0f, 23f)
        val seen = ArrayList<String>()
        monitor.changed.add(ObjectEventListener<FireEvent> { seen.add(it.state) })
        at(3f)
        at(8.9f)
        at(9.5f)
        at(23.9f)
        assertEquals(listOf("sleep", "wake"), seen)
    }

    private companion object {
        const val HOUR = 3_600_000L
        const val DAY = 1_765_756_800_000L // 2025-12-15 00:00 UTC
    }
}
