package yo.daydream

import android.content.Context
import android.service.dreams.DreamService
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import app.daydream.DaydreamView
import app.window.AppWindow
import app.window.WindowPreloadTask
import landscape2.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import yo.activity.AppStart
import yo.activity.gl.ShadowGles20
import yo.activity.gl.ShadowGles30
import yo.activity.gl.ShadowRsAndroidNative
import yo.activity.gl.ShadowTextureUtil
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The daydream: once its window is attached (as Android's dream activity does it: a window whose
 * callback is the service) and Host has loaded, the dream lays out its content and the window view
 * that holds the landscape, whose window loads the home location's landscape and draws its frames
 * (GL stand-in); when the dream ends (its window detached) the window is disposed without a throw.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = YoWindowApplication::class, qualifiers = "xhdpi",
    shadows = [ShadowGles20::class, ShadowGles30::class, ShadowRsAndroidNative::class, ShadowTextureUtil::class],
    instrumentedPackages = ["rs.lib.android.RsAndroidNative", "rs.lib.android.bitmap.TextureUtil"],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class YoDreamServiceTest {
    @Test
    fun attachedDreamShowsTheLandscape() {
        AppStart.makeProviders()
        val service = Robolectric.buildService(YoDreamService::class.java).create().get()
        val window = Class.forName("com.android.internal.policy.PhoneWindow")
            .getConstructor(Context::class.java).newInstance(service) as Window
        window.callback = service
        window.setWindowManager(service.getSystemService(WindowManager::class.java), null, "dream")
        DreamService::class.java.getDeclaredField("mWindow").apply { isAccessible = true }.set(service, window)
        service.getSystemService(WindowManager::class.java).addView(window.decorView, window.attributes)

        val content = { service.findViewById<ViewGroup>(R.id.main_content) }
        AppStart.runMainLooper(20000) { content() != null && content().childCount > 0 }
        assertNotNull(service.findViewById(R.id.root_view))
        assertTrue(content().childCount > 0)

        AppStart.runMainLooper(20000) { landscapeOf(service) != null }
        val landscape = landscapeOf(service)
        assertNotNull("landscape loaded by the dream's window", landscape)
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), landscape!!.info!!.id)
        val drawn = ShadowGles20.drawCount
        AppStart.runMainLooper(15000) { ShadowGles20.drawCount > drawn }
        assertTrue("frames drawn", ShadowGles20.drawCount > drawn)
        // ended as its host ends it: the window's views are removed, the GL view's first, then the service is detached
        service.getSystemService(WindowManager::class.java).removeViewImmediate(window.decorView)
    }

    private fun landscapeOf(service: YoDreamService): Landscape? {
        val win = YoDreamService::class.java.getDeclaredField("win").apply { isAccessible = true }.get(service) as DaydreamView?
            ?: return null
        val task = AppWindow::class.java.getDeclaredField("preloadTask").apply { isAccessible = true }.get(win) as WindowPreloadTask?
            ?: return null
        val landscape = runCatching { task.landscapeContext.landscape }.getOrNull() ?: return null
        return if (landscape.isInitialized) landscape else null
    }
}
