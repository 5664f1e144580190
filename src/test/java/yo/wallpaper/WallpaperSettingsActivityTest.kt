package yo.wallpaper

import android.app.Activity
import android.content.Intent
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.settings2.WallpaperOptions
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import yo.activity.AppStart
import yo.host.YoWindowApplication

/**
 * The wallpaper settings screen shows the stored options, and switches changed there are stored
 * (the full-screen switch as the shift option turned round).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class WallpaperSettingsActivityTest {
    /** The next test's application sets the image loader's singleton again (Host.init). */
    @After
    fun tearDown() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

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

    /**
     * A content landscape picked in the organizer is imported behind a progress dialog; when the
     * import fails (the picked file is gone), the dialog is closed.
     */
    @Test
    fun aFailedImportClosesTheSpinner() {
        AppStart.makeProviders()
        val controller = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val fragment = { controller.get().getCurrentFragment() as WallpaperSettingsActivity.SettingsFragment? }
        AppStart.runMainLooper(20000) { fragment()?.findPreference<Preference>("landscape")?.summary != null }
        fragment()!!.findPreference<Preference>("landscape")!!.performClick()
        val picker = shadowOf(controller.get()).nextStartedActivityForResult
        val picked = Intent().putExtra("selectedLandscapeId", "content://yo.app.fileprovider/cache/missing.yla")
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        AppStart.runMainLooper(20000) { !dialog.isShowing }
        assertFalse("progress dialog still showing", dialog.isShowing)
    }
}
