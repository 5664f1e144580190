package yo.tv

import android.view.View
import androidx.leanback.widget.VerticalGridView
import app.host.Host
import app.ui4.TvFragmentController
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import server.LocalServer
import server.ServerConfig
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.core.options.AppOptions
import yo.host.YoWindowApplication
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The TV app's main screen: once Host is ready it lays TvFragment into its root, with the
 * navigation over the landscape listing the app's locations, home first; an immersive mode request sets
 * its window's system UI flags; left while it starts (its
 * GL surface not yet made), it is destroyed without a throw; left while its GL thread draws a frame of
 * the place's landscape, no thread throws and a new start draws the landscape again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class TvActivityTest {
    private var server: LocalServer? = null
    private val uncaught = Thread.getDefaultUncaughtExceptionHandler()

    /** The next case's application sets the image loader's singleton again (Host.init). */
    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(uncaught)
        server?.close()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /** The app's providers made and its model loading from the stand-in server's sample data. */
    private fun startOnSampleServer() {
        val server = LocalServer(File("stubs/server/sample")).start()
        this.server = server
        server.useAsHttpProxy()
        ServerConfig.secureAllowed = false
        AppStart.makeProviders()
        Host.loadModelAsync { AppOptions.setDomainOverride(server.domain) }
    }

    @Test
    fun theMainScreenShowsItsNavigation() {
        AppStart.makeProviders()
        val start = Robolectric.buildActivity(TvActivity::class.java).setup()
        val activity = start.get()
        val fragment = { activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvFragment? }
        // Stops as soon as the fragment has its view: the next layout pass reaches the GL surface.
        AppStart.runMainLooper(20000) { fragment()?.view != null }
        val root = fragment()!!.getTvRoot()
        assertTrue(root.navigation.isAdded)

        root.open()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_navigation).visibility)
        val list = activity.findViewById<VerticalGridView>(R.id.location_list)
        assertTrue(list.adapter!!.itemCount > 0)

        // an immersive mode request sets the window's system UI flags and opens no store
        val controller = fragment()!!.getController()
        shadowOf(activity).clearNextStartedActivities()
        val mode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        controller.applyImmersiveMode(mode)
        assertEquals(mode, controller.androidView.systemUiVisibility)
        assertNull("no store opens", shadowOf(activity).nextStartedActivity)
        start.pause().stop().destroy()
    }

    @Test
    @Config(
        shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
        instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
    )
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun leftWhileAFrameDrawsStartsAgain() {
        val errors = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(errors) { errors.add(e) } }
        startOnSampleServer()
        val first = Robolectric.buildActivity(TvActivity::class.java).setup()
        val win = drawingWindowOf(first.get())
        // the app is left while its GL thread is inside a frame, which goes on for up to 3 s unless its stage is disposed
        val renderer = win.glView2.glSurfaceView.renderer
        val inFrame = CountDownLatch(1)
        val frameEnded = CountDownLatch(1)
        var disposedInFrame = false
        renderer.queuePreFrame {
            inFrame.countDown()
            val end = System.currentTimeMillis() + 3000
            while (!renderer.isDisposed() && System.currentTimeMillis() < end) Thread.sleep(5)
            disposedInFrame = renderer.isDisposed()
            frameEnded.countDown()
        }
        AppStart.runMainLooper(10000) { inFrame.count == 0L }
        first.pause().stop().destroy()
        assertTrue(frameEnded.await(5, TimeUnit.SECONDS))
        assertFalse("the stage disposed under a frame", disposedInFrame)
        val again = drawingWindowOf(Robolectric.buildActivity(TvActivity::class.java).setup().get())
        assertEquals("the landscape shows the place", "Manchester", again.getProvider().location.getInfo()?.name)
        assertEquals(emptyList<Throwable>(), errors)
    }

    /** The debug "Store shots" item with no shot loaded says so in a toast instead of throwing. */
    @Test
    @Config(
        shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
        instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
    )
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun storeShotsWithNoShotLoadedSaysSo() {
        startOnSampleServer()
        val win = drawingWindowOf(Robolectric.buildActivity(TvActivity::class.java).setup().get())
        // what the navigation's "Store shots" item does
        win.screen.storeShots.start()
        AppStart.runMainLooper(2000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Shot not found, id=", ShadowToast.getTextOfLatestToast())
    }

    /** The TV's window once its landscape is in and frames of it are drawn. */
    private fun drawingWindowOf(activity: TvActivity): TvFragmentController {
        val win = { (activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvFragment?)?.takeIf { it.view != null }?.getController() }
        AppStart.runMainLooper(60000) { win()?.isPreloadCompleted == true }
        val drawn = ShadowGles20.drawCount
        AppStart.runMainLooper(15000) { ShadowGles20.drawCount > drawn }
        assertTrue("frames drawn", ShadowGles20.drawCount > drawn)
        return win()!!
    }
}
