/*
 * Checks LocaleManager's placeholder formatting: {n} takes the argument at index n counting from
 * zero, and a placeholder with no matching argument becomes empty text.
 */
package app.locale

import android.os.Handler
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocaleFormatTest {

    /**
     * Before each test, the current thread is registered with a controller over the main looper
     * and made the main thread controller.
     */
    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
    }

    @Test
    fun placeholdersTakeTheirArguments() {
        assertEquals("5 min ago", LocaleManager.formatString("{0} ago", "5 min"))
        // Arguments are picked by index, not by order of appearance: {1} takes "2" and {0} takes
        // "10".
        assertEquals("2 of 10", LocaleManager.formatString("{1} of {0}", "10", "2"))
        assertEquals("Forecast from OWM", LocaleManager.format("Forecast from {0}", "OWM"))
    }

    @Test
    fun aMissingArgumentDoesNotSpoilTheNextPlaceholder() {
        // {5} has no argument and turns into nothing, so the result keeps the space before "a".
        assertEquals(" a", LocaleManager.formatString("{5} {0}", "a"))
    }
}
