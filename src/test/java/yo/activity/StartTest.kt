package yo.activity

import app.debug.MainFragment
import app.host.Host
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.host.YoWindowApplication
import java.io.File

/**
 * The start: the manifest's Application attaches Host, and MainActivity shows its first fragment
 * once Host is ready. Run with -Dstart.show=true to print the visible texts and save
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun mainActivityShowsItsFirstFragment() {
        assertTrue(RuntimeEnvironment.getApplication() is YoWindowApplication)
        assertTrue("Host attached by the Application", Host.isCreated)
        // The start goes on until Host is ready and the first fragment has its view; the landscape
        // itself needs GL, which the JVM host lacks (README, Starting the app).
        val controller = AppStart.start(java.lang.Long.getLong("start.runMs", 8000L)) {
            Host.isReady() && it.getCurrentFragment()?.view != null
        }
        val activity = controller.get()
        assertTrue("Host ready", Host.isReady())
        val fragment = activity.getCurrentFragment()
        assertNotNull("first fragment", fragment)
        assertTrue("first fragment attached", fragment!!.isAdded)
        if (fragment is MainFragment) {
            assertNotNull("main fragment view", fragment.view)
        }
        if (java.lang.Boolean.getBoolean("start.show")) {
            println("fragment: " + fragment.javaClass.name)
            for (text in AppStart.visibleTexts(activity)) {
                println("text: $text")
            }
            val file = File("target/start-screen.png")
            AppStart.saveScreenshot(activity, file)
            println("screenshot: " + file.absolutePath)
        }
    }
}
