/*
 * Checks that a main-looper thread controller knows its own thread: it runs work inline there and
 * refuses start() from any other thread.
 */
package rs.core.thread

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThreadCheckTest {
    @Test
    fun theCheckPassesOnItsOwnThreadAndThrowsOnAnother() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        assertTrue(controller.isCurrentThread)
        assertFalse(controller.isDisposed)
        controller.start()
        var ran = false
        controller.remove { ran = true }
        assertTrue("runs inline on its own thread", ran)

        var onOther = true
        var thrown: Throwable? = null
        val other = Thread {
            onOther = controller.isCurrentThread
            // runCatching keeps the exception for the test thread to check, because a throw inside
            // the other thread would not fail the test.
            thrown = runCatching { controller.start() }.exceptionOrNull()
        }
        other.start()
        // join waits for the thread to end and makes its writes to onOther and thrown visible
        // here.
        other.join()
        assertFalse(onOther)
        assertTrue(thrown is IllegalThreadStateException)
    }
}
