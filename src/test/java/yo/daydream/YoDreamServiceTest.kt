package yo.daydream

import android.content.Context
import android.service.dreams.DreamService
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication

/**
 * The daydream: once its window is attached (as Android's dream activity does it: a window whose
 * callback is the service) and Host has loaded, the dream lays out its content and the window view
 * that will hold the landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class YoDreamServiceTest {
    @Test
    fun attachedDreamSetsUpItsWindow() {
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
    }
}
