/*
 * Checks that HandlerExecutor, once given a Handler, runs each submitted task by posting it to
 * that handler's looper, not on the calling thread.
 */
package yo.host.worker

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HandlerExecutorTest {

    @Test
    fun tasksRunOnTheLooperOfTheHandlerGivenToInit() {
        HandlerExecutor.init(Handler(Looper.getMainLooper()))
        val ran = ArrayList<String>()

        HandlerExecutor.getInstance().execute { ran.add(Thread.currentThread().name) }
        // posted, not run at once
        assertTrue(ran.isEmpty())
        // Idling the main looper is what runs the posted task; the thread name it records must be
        // the looper's.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(Looper.getMainLooper().thread.name), ran)
    }
}
