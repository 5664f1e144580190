/*
 * Tests that the TV suggestion provider, reached by a content URI under the "yo.app.tvsuggestions"
 * authority, answers according to the static AppBootstrap.isTv flag. Before each test, setUp
 * registers a main-looper thread controller and initialises the platform context. The test then
 * flips the flag on one provider instance and queries it twice, and tearDown clears the flag.
 */
package yo.tv

import android.app.SearchManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.junit.Before
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry
import app.system.AppBootstrap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.ServerConfig

/**
 * The TV search's suggestions: none at all off a TV; on a TV the search box's query gets the
 * suggestion columns, and a text of two letters is answered empty without asking the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TvLocationSuggestionProviderTest {
    @Before
    fun setUp() {
        // The main looper is wrapped as the test thread's registered controller and as the main
        // thread controller before any provider is created.
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        platform.AppContext.init("test", org.robolectric.RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // isTv is static and outlives the test, so it is reset to keep later tests off TV mode.
        AppBootstrap.isTv = false
    }

    @Test
    fun suggestionsAreServedOnATvOnly() {
        ServerConfig.locationServerName = "location"
        val provider = Robolectric.setupContentProvider(TvLocationSuggestionProvider::class.java, "yo.app.tvsuggestions")
        // The query text is "Lo", only two letters, so the TV answer is expected to have no rows.
        val uri = Uri.parse("content://yo.app.tvsuggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Lo")

        // Off a TV the provider gives null, not an empty cursor.
        AppBootstrap.isTv = false
        assertNull(provider.query(uri, null, null, null, null))

        AppBootstrap.isTv = true
        // use closes the cursor after the checks, even when an assertion fails.
        provider.query(uri, null, null, null, null)!!.use { cursor ->
            assertEquals(0, cursor.count)
            assertTrue(cursor.columnNames.contains(SearchManager.SUGGEST_COLUMN_TEXT_1))
            assertTrue(cursor.columnNames.contains(SearchManager.SUGGEST_COLUMN_INTENT_DATA))
        }
    }
}
