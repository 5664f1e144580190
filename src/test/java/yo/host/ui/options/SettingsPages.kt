package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import androidx.preference.Preference
import app.host.Host
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import yo.activity.AppStart

/**
 * Opens a settings page as the app does: the Settings screen once Host is ready, then a click on
 * the page's row, and the activity that click started, built from its intent.
 */
object SettingsPages {
    lateinit var settings: ActivityController<SettingsActivity>
    lateinit var intent: Intent

    fun settingsRow(key: String): Preference? =
        (settings.get().getCurrentFragment() as SettingsActivity.SettingsFragment?)?.findPreference(key)

    fun open(key: String): ActivityController<out Activity> {
        AppStart.makeProviders()
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        AppStart.runMainLooper(20000) { Host.isReady() && settingsRow(key) != null }
        return openFromSettings(key)
    }

    fun openFromSettings(key: String): ActivityController<out Activity> {
        settingsRow(key)!!.performClick()
        intent = checkNotNull(shadowOf(settings.get()).nextStartedActivity) { "$key started nothing" }
        @Suppress("UNCHECKED_CAST")
        val page = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(page, intent).setup()
    }
}
