/*
 * Sets up the thread controller and the system and app contexts before each test. It then makes an
 * engine from a Robolectric-built wallpaper service. The test checks the host's active count and
 * the engine's paused and destroyed flags on both sides of onCreate and onDestroy.
 */
package yo.wallpaper

import android.os.Handler
import android.os.Looper
import app.host.Host
import app.system.SystemContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.thread.MainLooperThreadController
import rs.core.thread.ThreadControllerRegistry

/**
 * The live wallpaper as Android binds it: each engine it makes counts as an active wallpaper for
 * the host from its creation to its destruction, and starts hidden.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WallpaperTest {
    @Before
    fun setUp() {
        val controller = MainLooperThreadController(Handler(Looper.getMainLooper()))
        ThreadControllerRegistry.register(controller, Thread.currentThread())
        ThreadControllerRegistry.mainThreadController = controller
        // Both contexts are initialized on the same Robolectric application.
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
        platform.AppContext.init("test", RuntimeEnvironment.getApplication())
    }

    @Test
    fun anEngineIsActiveFromItsCreationToItsDestruction() {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine

        // Only the engine's own surface holder is passed, and visibility is never changed, so
        // getPaused is expected to stay true.
        engine.onCreate(engine.surfaceHolder)
        assertTrue(Host.hasActiveCount())
        assertTrue(engine.getPaused())

        engine.onDestroy()
        assertTrue(engine.destroyed)
        // After onDestroy the host reports no active count.
        assertFalse(Host.hasActiveCount())
    }
}
