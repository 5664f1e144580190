package yo.host.ui.options

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.core.options.GeneralOptions
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/**
 * The advanced page as Settings opens it: its switches show the options with their titles, rows
 * the model hides stay hidden, a switch turned is stored when the page pauses, and "Send report"
 * closes it with the result that Settings hands on to its caller.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "xhdpi")
class AdvancedActivityTest {
    @Test
    fun aSwitchIsStoredAndSendReportReachesSettingsCaller() {
        val page = SettingsPages.open("advanced")
        val fragment = (page.get() as AdvancedActivity).getCurrentFragment() as AdvancedActivity.AdvancedSettingsFragment
        val funSwitch = fragment.findPreference<SwitchPreferenceCompat>("fun")!!
        assertEquals("I want to have fun", funSwitch.title)
        val wasOn = GeneralOptions.funOptions.isEnabled
        assertEquals(wasOn, funSwitch.isChecked)
        assertFalse(fragment.findPreference<Preference>("advertising")!!.isVisible)

        funSwitch.performClick()
        page.pause()
        GeneralOptions.funOptions.isEnabled = wasOn
        YoModel.options.load()
        assertEquals(!wasOn, GeneralOptions.funOptions.isEnabled)

        page.resume()
        fragment.findPreference<Preference>("send_report")!!.performClick()
        assertTrue(page.get().isFinishing)
        val settings = SettingsPages.settings.get()
        shadowOf(settings).receiveResult(SettingsPages.intent, shadowOf(page.get()).resultCode, null)
        assertEquals(5, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing)
    }
}
