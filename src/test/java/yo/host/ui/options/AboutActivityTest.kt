package yo.host.ui.options

import android.webkit.WebView
import androidx.preference.SwitchPreferenceCompat
import device.DeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.options.DebugOptions

/**
 * The about page as Settings opens it: it loads the bundled about page, whose script reads the
 * build line from the page's bridge; the bridge's hidden debug switch closes the page and turns on
 * debug mode, and back on Settings the Debug row shows and opens the debug page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class AboutActivityTest {
    @Test
    fun theAboutPageLoadsAndItsDebugSwitchShowsTheDebugPage() {
        DebugOptions.isDebugMode = false
        val page = SettingsPages.open("about")
        assertFalse(SettingsPages.settingsRow("debug")!!.isVisible)
        val webView = page.get().findViewById<WebView>(R.id.web_content)
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/about/about.html", loaded.baseUrl)
        assertTrue(loaded.data.contains("javaApi.getBuildVersion()"))
        val bridge = shadowOf(webView).getJavascriptInterface("javaApi")
        assertEquals(DeviceInfo.getSystemInfo(), bridge.javaClass.getMethod("getBuildVersion").invoke(bridge))

        bridge.javaClass.getMethod("enableDebug").invoke(bridge)
        assertTrue(page.get().isFinishing)
        AppStart.runMainLooper(5000) { DebugOptions.isDebugMode }
        SettingsPages.settings.pause().resume()
        assertTrue(SettingsPages.settingsRow("debug")!!.isVisible)

        val debug = SettingsPages.openFromSettings("debug").get() as DebugSettingsActivity
        val fragment = debug.getCurrentFragment() as DebugSettingsActivity.DebugSettingsFragment
        assertEquals("I want to have fun", fragment.findPreference<SwitchPreferenceCompat>("fun")!!.title)
    }
}
