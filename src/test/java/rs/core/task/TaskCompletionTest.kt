/*
 * Checks Task2's finish rules using tasks that finish synchronously inside doStart, so each
 * assertion can follow start() directly. setUp registers a main-looper thread controller for the
 * test thread as the main controller before any task starts. The last test adds a controller on a
 * worker HandlerThread and pumps the main looper until ThreadSwitchTask's finish arrives.
 */
package rs.core.task

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import platform.ExecutionMode
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TaskCompletionTest {

    /**
     * Calling done() inside doStart finishes the task before start() returns.
     */
    private class DoneTask : Task2() {
        override fun doStart() {
            done()
        }
    }

    /**
     * Finishes with an RsError whose message, failed, is checked below.
     */
    private class FailTask : Task2() {
        override fun doStart() {
            errorFinish(RsError("error", "failed"))
        }
    }

    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    @Test
    fun doneFinishesWithSuccessAndTellsListenersOnce() {
        val task = DoneTask()
        val types = ArrayList<String?>()
        task.onStartSignal.addListener(ObjectEventListener<Any?> { types.add((it as TaskEvent).type) })
        task.onFinishSignal.addListener(ObjectEventListener<Any?> { types.add((it as TaskEvent).type) })
        task.start()
        assertTrue(task.isFinished)
        assertFalse(task.isRunning)
        assertTrue(task.isSuccess)
        // The start event comes before the finish event, and each arrives exactly once.
        assertEquals(listOf<String?>(TaskEvent.startType, TaskEvent.finishType), types)
    }

    @Test
    fun errorFinishEndsTheTaskWithItsError() {
        val task = FailTask()
        var finished = 0
        task.onFinishSignal.addListener(ObjectEventListener<Any?> { finished++ })
        task.start()
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertNotNull(task.error)
        assertEquals("failed", task.error!!.message)
        assertEquals(1, finished)
    }

    @Test
    fun doneAfterAnErrorFinishKeepsTheError() {
        val task = FailTask()
        task.start()
        // A done() after the error finish leaves success false and keeps the error.
        task.done()
        assertFalse(task.isSuccess)
        assertEquals("failed", task.error!!.message)
    }

    @Test
    fun finishCallbackRunsOnceWithTheFinishEvent() {
        val task = DoneTask()
        val events = ArrayList<TaskEvent>()
        task.onFinishCallbackFun = { events.add(it) }
        task.start()
        assertEquals(1, events.size)
        assertEquals(task, events[0].target)
    }

    @Test
    fun aSwitchedRunnableRunsOnTheTargetThreadAndTheSwitchFinishesOnItsOwn() {
        val worker = HandlerThread("worker").apply { start() }
        // This controller runs on the worker's looper and is registered for the worker thread.
        val target = MainLooperThreadController(Handler(worker.looper))
        ThreadControllerRegistry.register(target, worker)
        var ranOn: Thread? = null
        var finishedOn: Thread? = null
        val task = ThreadSwitchTask(target, ExecutionMode { ranOn = Thread.currentThread() })
        task.onFinishSignal.addListener(ObjectEventListener<Any?> { finishedOn = Thread.currentThread() })
        task.start()
        val deadline = System.currentTimeMillis() + 5000
        // The finish is expected back on this test thread, so the main looper is idled every 10 ms
        // for up to 5 s until it arrives.
        while (finishedOn == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // quitSafely lets the worker handle its pending messages before it stops.
        worker.quitSafely()
        assertEquals(worker, ranOn)
        assertEquals(Thread.currentThread(), finishedOn)
    }
}
