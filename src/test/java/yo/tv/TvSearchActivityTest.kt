/*
 * Registers a main-looper thread controller before each test. Then it builds the search activity
 * from an intent with a server address and a language, and sends it a D-pad key. It checks where
 * focus lands and which activity the search request starts for a result.
 */
package yo.tv

import android.content.Intent
import android.speech.RecognizerIntent
import android.os.Handler
import android.os.Looper
import org.junit.Before
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R

/**
 * The TV location search as the TV screen opens it: with no results yet, D-pad left puts the focus
 * on the search bar and the search key asks for voice input.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TvSearchActivityTest {
    @Before
    fun setUp() {
        // The controller is backed by a handler on Robolectric's main looper, so work posted
        // through it runs when that looper runs.
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        // The same controller is registered for the test thread and also set as the main thread
        // controller.
        ThreadControllerRegistry.mainThreadController = controller
    }

    @Test
    fun withoutResultsTheSearchBarTakesFocusAndTheSearchKeyAsksForSpeech() {
        val intent = Intent(RuntimeEnvironment.getApplication(), TvSearchActivity::class.java)
            .putExtra("extraLocationServerUrl", "http://127.0.0.1:9/location")
            .putExtra("extraLanguage", "en")
        // The activity is only built here, not yet created, so the theme set next is in place
        // before setup() runs onCreate.
        val controller = Robolectric.buildActivity(TvSearchActivity::class.java, intent)
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback)
        val activity = controller.setup().get()

        // The key goes straight to onKeyDown rather than through the view tree's dispatch.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        // Either the bar itself or one of its child views may hold focus, so both are accepted.
        assertTrue(activity.findViewById<android.view.View>(R.id.lb_search_bar).hasFocus() ||
            activity.findViewById<android.view.View>(R.id.lb_search_bar).findFocus() != null)

        assertTrue(activity.onSearchRequested())
        // The shadow records the started activity instead of launching it.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        // Asking for speech leaves the search screen running.
        assertFalse(activity.isFinishing)
    }
}
