/*
 * The top-level settings screen. The fragment binds items from the AppSettings view model and
 * keeps the sound slider in step with it. A row click either opens a sub-screen or finishes this
 * activity with a result code for its caller. Sub-screens started for a result report back through
 * onActivityResult, which relays chosen codes by finishing this activity too, so an action picked
 * deeper in the settings reaches whoever opened it.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import app.activity.FragmentHostActivity
import app.host.Host
import app.settings3.AppSettings
import app.settings3.SettingsScreen
import app.store.StoreLauncher
import debug.DebugFlags
import yo.ui.settings.core.DisplayContainer
import yo.ui.settings.core.SliderItem
import settings.SettingsPreferenceFragment
import subscription.SubscriptionNavigator
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.wallpaper.WallpaperSettingsActivity

class SettingsActivity : FragmentHostActivity(Host.geoLocationProvider, android.R.id.content) {

    companion object {
        private val isDebugBuild = DebugFlags.isDebug
    }

    override fun onInitHost(savedInstanceState: Bundle?) {
        // While this screen is in front, the hardware volume keys adjust the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return SettingsFragment()
    }

    class SettingsFragment : SettingsPreferenceFragment(R.xml.settings) {

        override fun createModel(): SettingsScreen {
            // The view model is scoped to this fragment and survives configuration changes; its
            // change callback opens the store.
            val viewModel = ViewModelProvider(this)[AppSettings::class.java]
            viewModel.setOnChange {
                openSubscriptionScreen()
            }
            return viewModel
        }

        override fun onBindItem(pref: Preference, item: DisplayContainer) {

            // Only the "sound" slider gets extra binding. The cast throws unless that key is
            // declared as a SoundPreference. The row starts at the stored volume, and each change
            // is written back to item.volume.
            if (item is SliderItem && item.key == "sound") {
                pref as SoundPreference
                pref.setSavedProgress(item.volume.value as Int)
                pref.setOnPreferenceChangeListener { p, value ->
                    onSoundVolumeChanged(item, p, value!!)
                }
            }
        }

        /**
         * Accepts every change; the cast throws if the new value is not an Int.
         */
        private fun onSoundVolumeChanged(item: DisplayContainer, preference: Preference, newValue: Any): Boolean {
            item as SliderItem
            item.volume.value = newValue as Int
            return true
        }

        /**
         * Sub-screens started for a result use request codes 1 (advanced), 3 (wallpaper), 4
         * (weather) and 5 (both subscription keys), which onActivityResult matches. "rate",
         * "get_full_version" and "download_new_version" instead finish with result codes 10, 1 and
         * 9 for the caller. Unknown keys return false, so default handling runs.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            val key = preference.key
            val activity: Activity = requireActivity()
            when (key) {
                "advanced" -> {
                    val intent = Intent(activity, AdvancedActivity::class.java)
                    // CLEAR_TOP brings an instance already in the task to the front, closing the
                    // activities above it, instead of stacking a second copy.
                    intent.setFlags(intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityForResult(intent, 1)
                    return true
                }

                "debug" -> {
                    val intent = Intent(activity, DebugSettingsActivity::class.java)
                    intent.setFlags(intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    return true
                }

                "rate" -> {
                    activity.setResult(10)
                    activity.finish()
                    return true
                }

                "get_full_version" -> {
                    activity.setResult(1)
                    activity.finish()
                    return true
                }
                "download_new_version" -> {
                    activity.setResult(9)
                    activity.finish()
                    return true
                }
                "about" -> {
                    val intent = Intent(activity, AboutActivity::class.java)
                    intent.setFlags(intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    return true
                }

                "widgets" -> {
                    startActivity(Intent(activity, WidgetSettingsActivity::class.java))
                    return true
                }

                "notification" -> {
                    val intent = Intent(activity, NotificationSettingsActivity::class.java)
                    intent.setFlags(intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    return true
                }

                "wallpaper" -> {
                    val intent = Intent(activity, WallpaperSettingsActivity::class.java)
                    intent.putExtra("inApp", true)
                    intent.setFlags(intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityForResult(intent, 3)
                    return true
                }

                "units" -> {
                    val intent = Intent(activity, UnitsSettingsActivity::class.java)
                    intent.setFlags(intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    return true
                }

                "weather" -> {
                    val intent = Intent(activity, WeatherSettingsActivity::class.java)
                    intent.setFlags(intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivityForResult(intent, 4)
                    return true
                }

                "subscription" -> {
                    startActivityForResult(StoreLauncher.getStoreIntent(activity, 0), 5)
                    return true
                }

                "subscription_for_people" -> {
                    startActivityForResult(StoreLauncher.getStoreIntent(activity, 0), 5)
                    return true
                }

                "subscription_settings" -> {
                    startActivity(SubscriptionNavigator.getIntent(activity))
                    return true
                }

                "alarm_clock" -> {
                    AlarmListActivity.start(activity)
                    return true
                }
            }

            return false
        }

        /**
         * Does nothing until the host activity is ready. Matching results are relayed by finishing
         * with a code. Advanced returning 5 or 8, wallpaper returning 7 and store returning 13
         * each finish with that same code, while weather returning 1 finishes with 11. Any other
         * pair leaves this screen open.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val activity = requireActivity() as FragmentHostActivity
            if (!activity.isReady) return

            when (requestCode) {
                1 -> when (resultCode) {
                    5,
                    8 -> {
                        activity.setResult(resultCode)
                        activity.finish()
                    }
                }

                3 -> when (resultCode) {
                    7 -> {
                        activity.setResult(resultCode)
                        activity.finish()
                    }
                }

                4 -> if (resultCode == 1) {
                    activity.setResult(11)
                    activity.finish()
                }

                5 -> if (resultCode == 13) {
                    activity.setResult(resultCode)
                    activity.finish()
                }
            }
        }

        /**
         * Reached only from the change callback registered in createModel.
         */
        private fun openSubscriptionScreen() {
            StoreLauncher.openStoreForResult(requireActivity(), 0, -1)
        }
    }
}
