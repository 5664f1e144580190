package yo.host.ui.options

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.settings2.NotificationOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The notifications page as Settings opens it: a channel the user turned off in the system (the
 * rain reminder's) shows its alert row and greys its switch, a channel not made yet is on, and a
 * switch turned off is stored in the options file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class NotificationSettingsActivityTest {
    @Test
    fun aTurnedOffChannelGreysItsSwitchAndAChangeIsStored() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("warnings", "Umbrella reminder", NotificationManager.IMPORTANCE_NONE))
        val activity = SettingsPages.open("notification").get() as NotificationSettingsActivity
        val fragment = activity.getCurrentFragment() as NotificationSettingsActivity.NotificationSettingsFragment

        assertTrue(fragment.findPreference<Preference>("alert_umbrella")!!.isVisible)
        assertFalse(fragment.findPreference<Preference>("umbrella")!!.isEnabled)
        assertFalse(fragment.findPreference<Preference>("alert_temperature_leap")!!.isVisible)
        val leap = fragment.findPreference<SwitchPreferenceCompat>("temperature_leap")!!
        assertTrue(leap.isEnabled)
        assertEquals(NotificationOptions.temperatureLeap.isEnabled, leap.isChecked)

        leap.performClick()
        NotificationOptions.temperatureLeap.isEnabled = true
        YoModel.options.load()
        assertFalse(NotificationOptions.temperatureLeap.isEnabled)
    }
}
