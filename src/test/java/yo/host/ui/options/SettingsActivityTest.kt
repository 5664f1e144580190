package yo.host.ui.options

import androidx.preference.Preference
import app.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.host.YoWindowApplication

/**
 * The Settings screen as the app opens it: once Host is ready its page is shown, and its rows open
 * the units, weather and notification pages; "rate" closes it with the result the caller acts on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class SettingsActivityTest {
    @Test
    fun theScreenOpensItsPagesOnceHostIsReady() {
        AppStart.makeProviders()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun fragment() = activity.getCurrentFragment() as SettingsActivity.SettingsFragment?
        AppStart.runMainLooper(20000) { Host.isReady() && fragment()?.findPreference<Preference>("units")?.isVisible == true }
        val fragment = fragment()!!

        for ((key, page) in listOf("units" to UnitsSettingsActivity::class.java, "weather" to WeatherSettingsActivity::class.java,
                "notification" to NotificationSettingsActivity::class.java)) {
            fragment.findPreference<Preference>(key)!!.performClick()
            assertEquals(key, page.name, shadowOf(activity).nextStartedActivity?.component?.className)
        }
        fragment.findPreference<Preference>("rate")!!.performClick()
        assertEquals(10, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
