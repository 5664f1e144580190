package yo.wallpaper

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.settings2.WallpaperOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.AppStart
import yo.host.YoWindowApplication

/**
 * The wallpaper settings screen shows the stored options, and switches changed there are stored
 * (the full-screen switch as the shift option turned round).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class WallpaperSettingsActivityTest {
    @Test
    fun aChangedSwitchIsStored() {
        AppStart.makeProviders()
        val controller = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val fragment = { controller.get().getCurrentFragment() as WallpaperSettingsActivity.SettingsFragment? }
        val parallax = { fragment()?.findPreference<SwitchPreferenceCompat>("parallax_effect") }
        // The values are shown once the model has loaded; the landscape's summary comes last.
        AppStart.runMainLooper(20000) { fragment()?.findPreference<Preference>("landscape")?.summary != null }
        val stored = WallpaperOptions.parallax.isEnabled
        assertEquals(stored, parallax()!!.isChecked)
        // "Full screen" is the shift option turned round.
        val fullScreen = fragment()!!.findPreference<SwitchPreferenceCompat>("full_screen")!!
        val shift = WallpaperOptions.shift.isEnabled
        assertEquals(!shift, fullScreen.isChecked)

        parallax()!!.performClick()
        fullScreen.performClick()
        controller.pause()
        assertEquals(!stored, WallpaperOptions.parallax.isEnabled)
        assertEquals(!shift, WallpaperOptions.shift.isEnabled)
    }
}
