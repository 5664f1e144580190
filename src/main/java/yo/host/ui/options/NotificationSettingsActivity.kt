/*
 * Lets the user switch ongoing and alert notifications on or off, and on pre-Q devices pick a
 * notification theme, by mirroring NotificationOptions in a preference screen. onCreateSettings
 * loads and localizes the rows. onStart copies the stored options into the switches and registers
 * this fragment as their listener. updateAlertPreferences then overlays system state: when
 * notifications or a channel are off, warning rows appear and the matching switches are disabled.
 * Each click, theme change and onPause runs saveSettings, which writes the switches back, saves
 * YoModel.options and notifies the ongoing notification controller.
 */
package yo.host.ui.options

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.activity.FragmentHostActivity
import app.device.info.DeviceUtils
import app.host.Host
import app.locale.LocaleManager
import app.settings2.NotificationOptions
import dialogs.NotificationPermissionDialog
import permission.PermissionHelper
import rs.core.print
import settings.BasePreferenceFragment
import xb.DialogBase
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Hosts one NotificationSettingsFragment in the content view; onInitHost does no extra setup.
 */
class NotificationSettingsActivity : FragmentHostActivity(Host.geoLocationProvider, android.R.id.content) {
    override fun onInitHost(savedInstanceState: Bundle?) {
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment {
        return NotificationSettingsFragment()
    }

    class NotificationSettingsFragment : BasePreferenceFragment() {

        companion object

        /**
         * Evaluated once when the fragment is constructed; it decides whether the theme and view
         * rows are shown.
         */
        private val isPreAndroidQ = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

        /**
         * Maps notification channel names (keys) to the preference keys they gate (values), e.g.
         * channel "warnings" to switch "umbrella". Each value must exist both as a preference and
         * as an "alert_"-prefixed AlertPreference, because both are looked up with !!. As a
         * HashMap, it does not iterate in the listed order.
         */
        private val prefKeyMap = hashMapOf(
            "landscapes" to "enable_landscape_notification",
            "warnings" to "umbrella",
            "temperature_notification" to "temperature_leap",
            "alerts" to "alerts",
            "prima" to "show",
        )

        /**
         * Released in onDestroy; it also decides which permission results
         * onRequestPermissionsResult passes on.
         */
        private val permissionHelper: PermissionHelper = PermissionHelper(this)

        /**
         * Copies each switch present on the screen into NotificationOptions. Only "show" must
         * exist. Absent rows are skipped and keep their stored value, such as the status bar
         * temperature row that onCreateSettings removes on Android O and later.
         */
        private fun saveSettings() {
            val show = findPreference<SwitchPreferenceCompat>("show")!!
            NotificationOptions.enable = show.isChecked
            val showOnLockScreen = findPreference<SwitchPreferenceCompat>("show_on_lock_screen")
            if (showOnLockScreen != null) {
                NotificationOptions.enableOnLockScreen = showOnLockScreen.isChecked
            }
            val alerts = findPreference<SwitchPreferenceCompat>("alerts")
            if (alerts != null) {
                NotificationOptions.alerts.isEnabled = alerts.isChecked
            }
            val umbrella = findPreference<SwitchPreferenceCompat>("umbrella")
            if (umbrella != null) {
                NotificationOptions.rain.isEnabled = umbrella.isChecked
            }
            val temperatureLeap = findPreference<SwitchPreferenceCompat>("temperature_leap")
            if (temperatureLeap != null) {
                NotificationOptions.temperatureLeap.isEnabled = temperatureLeap.isChecked
            }
            val temperatureInStatusBar = findPreference<SwitchPreferenceCompat>("show_temperature_in_status_bar")
            if (temperatureInStatusBar != null) {
                NotificationOptions.temperature.isEnabled = temperatureInStatusBar.isChecked
            }
            val showForecast = findPreference<SwitchPreferenceCompat>("show_forecast")
            if (showForecast != null) {
                NotificationOptions.enableForecast = showForecast.isChecked
            }
            val landscape = findPreference<SwitchPreferenceCompat>("enable_landscape_notification")
            if (landscape != null) {
                NotificationOptions.enableLandscapeNotifications = landscape.isChecked
            }
            val themePreference = findPreference<ListPreference>("theme")
            // An unset theme list leaves the stored theme unchanged.
            if (themePreference != null && themePreference.value != null) {
                NotificationOptions.theme = themePreference.value!!
            }
            YoModel.options.save()
            // The controller is told after all options are copied and saved; it may be absent,
            // in which case only the stored options change.
            val controller = Host.instance.ongoingNotificationController
            controller?.onOptionsChanged()
        }

        /**
         * The framework toggles a switch before calling this listener, so the sub-preferences
         * follow the new "show" state. Returning true marks the click as handled.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            if ("show".equals(preference.key, ignoreCase = true)) {
                setSubPreferencesEnabled((preference as SwitchPreferenceCompat).isChecked)
            }
            saveSettings()

            return true
        }

        override fun onDestroy() {
            super.onDestroy()
            permissionHelper.release()
        }

        /**
         * When the app's notifications are off, only the global alert shows, with a button that
         * requests permission, and all five mapped switches plus the sub-preferences are disabled;
         * per-channel rows are left as they were. When notifications are on, each channel is
         * checked: a disabled channel shows its "alert_" row, which opens that channel's settings,
         * and disables its switch.
         */
        private fun updateAlertPreferences() {
            val enabled = DeviceUtils.areNotificationsEnabled2(requireActivity())
            findPreference<AlertPreference>("notifications_disabled")!!.apply {
                isVisible = !enabled
                // With notifications on, only the visibility changes; text and click action are
                // set just for the visible case.
                if (enabled) return@apply
                setMessageText(LocaleManager.getString("Notifications disabled"))
                val linkText = LocaleManager.getString("Notification Settings")
                setButtonText(LocaleManager.formatString("Open {0}", linkText))
                if (Build.VERSION.SDK_INT >= 33) {
                    // For API >= 33, tap action is to request permission or open app settings
                    setButtonText(LocaleManager.getString("Enable notifications"))
                }

                clickAction = {
                    requestNotificationPermission()
                }
            }

            for (prefKey in prefKeyMap.values) {
                findPreference<Preference>(prefKey)!!.isEnabled = enabled
            }

            // Sub-preferences need both system notifications and the "show" switch, e.g.
            // enabled=true with "show" unchecked gives false.
            val showChecked = findPreference<SwitchPreferenceCompat>("show")!!.isChecked
            setSubPreferencesEnabled(enabled && showChecked)

            if (!enabled) return
            for (channelName in prefKeyMap.keys) {
                val channelEnabled = DeviceUtils.isNotificationChannelEnabled(requireActivity(), channelName)

                val prefKey = checkNotNull(prefKeyMap[channelName])
                findPreference<AlertPreference>("alert_$prefKey")!!.apply {
                    isVisible = !channelEnabled
                    if (channelEnabled) return@apply

                    clickAction = {
                        openChannelSettings(channelName)
                    }
                }

                findPreference<Preference>(prefKey)!!.isEnabled = channelEnabled

                // The "prima" channel gates the "show" switch, so it also overrides the
                // sub-preference state set above: with that channel off they stay disabled even
                // when "show" is checked.
                if (prefKey == "show") setSubPreferencesEnabled(channelEnabled && showChecked)
            }
        }

        // Requests the notification permission on API 33+, otherwise opens the app notification settings
        private fun requestNotificationPermission() {
            // Request code 1 returns through onRequestPermissionsResult, which hands it to
            // permissionHelper and from there to permissionCallback.
            if (Build.VERSION.SDK_INT >= 33) {
                permissionHelper.requestPermissions(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), permissionCallback)
                return
            }

            // POST_NOTIFICATIONS exists only from API 33, so older systems get the app's
            // notification settings page instead.
            DeviceUtils.openAppNotificationSettings(requireActivity())
        }

        private fun openChannelSettings(channelName: String) {
            DeviceUtils.openChannelSettings(requireActivity(), channelName)
        }

        /**
         * Refreshes the alert rows and calls the controller's onPermissionGranted for every
         * result, before inspecting it. It shows NotificationPermissionDialog when the result is
         * empty or its first entry is denied. Only one permission is requested, so only the first
         * entry is read.
         */
        private val permissionCallback = object : DialogBase() {
            override fun onResult(grantResults: IntArray) {
                updateAlertPreferences()

                Host.instance.ongoingNotificationController?.onPermissionGranted()

                if (grantResults.isEmpty()) {
                    print("onPostNotificationPermissionCallback(), grantResults are empty")
                    openAppNotificationSettings()
                    return
                }
                val resultCode = grantResults[0]
                print("onPostNotificationPermissionCallback(), resultCode=$resultCode")
                if (resultCode == PackageManager.PERMISSION_DENIED) {
                    openAppNotificationSettings()
                }
            }
        }

        /**
         * Hides every alert row first, and onStart then lets updateAlertPreferences show the
         * needed ones again. After that, each stored option goes into its switch and this fragment
         * becomes the click listener. Rows missing from the screen are skipped, except "show".
         */
        private fun bindSettingValues() {
            findPreference<AlertPreference>("notifications_disabled")!!.isVisible = false
            for (prefKey in prefKeyMap.values) {
                findPreference<AlertPreference>("alert_$prefKey")!!.apply {
                    isVisible = false
                    setMessageText(LocaleManager.getString("Notification disabled"))
                }
            }

            var it: SwitchPreferenceCompat? = (findPreference<Preference>("show") as SwitchPreferenceCompat)
            it!!.isChecked = NotificationOptions.enable
            it.onPreferenceClickListener = this
            it = findPreference("show_on_lock_screen")
            if (it != null) {
                it.isChecked = NotificationOptions.enableOnLockScreen
                it.onPreferenceClickListener = this
            }
            it = findPreference("show_temperature_in_status_bar")
            if (it != null) {
                it.isChecked = NotificationOptions.temperature.isEnabled
                it.onPreferenceClickListener = this
            }
            it = findPreference("show_forecast")
            if (it != null) {
                it.isChecked = NotificationOptions.enableForecast
                it.onPreferenceClickListener = this
            }
            it = findPreference("alerts")
            if (it != null) {
                it.isChecked = NotificationOptions.alerts.isEnabled
                it.onPreferenceClickListener = this
            }
            it = findPreference("umbrella")
            if (it != null) {
                it.isChecked = NotificationOptions.rain.isEnabled
                it.onPreferenceClickListener = this
            }
            it = findPreference("temperature_leap")
            if (it != null) {
                it.isChecked = NotificationOptions.temperatureLeap.isEnabled
                it.onPreferenceClickListener = this
            }
            // The theme list saves through onPreferenceChange, not through a click listener.
            var listPreference = findPreference<ListPreference>("theme")
            if (listPreference != null) {
                listPreference.value = NotificationOptions.theme
                listPreference.onPreferenceChangeListener = this
                // entry is the label matching the current value, or null when no entry value
                // matches.
                listPreference.summary = listPreference.entry
            }
            it = findPreference("enable_landscape_notification")
            if (it != null) {
                it.isChecked = NotificationOptions.enableLandscapeNotifications
                it.onPreferenceClickListener = this
            }
        }

        private fun getThemeEntries(): Array<CharSequence> = arrayOf(
            LocaleManager.getString("Default"),
            LocaleManager.getString("Day"),
            LocaleManager.getString("Night"),
        )

        /**
         * Absent rows, such as the temperature row removed on Android O and later, are skipped.
         */
        private fun setSubPreferencesEnabled(enabled: Boolean) {
            val keys = arrayOf("show_on_lock_screen", "show_forecast", "show_temperature_in_status_bar")
            for (i in keys.indices) {
                val preference = findPreference<Preference>(keys[i])
                if (preference != null) {
                    preference.isEnabled = enabled
                }
            }
        }

        /**
         * The three labels must line up in order with the list's entry values, so that entry and
         * the summary resolve.
         */
        private fun setupThemePreference() {
            val preference = findPreference<ListPreference>("theme")!!
            preference.title = LocaleManager.getString("Theme")

            preference.entries = getThemeEntries()
            preference.dialogTitle = LocaleManager.getString("Theme")
            preference.setDefaultValue(NotificationOptions.theme)
            preference.isVisible = isPreAndroidQ // Only pre-Q
        }

        private fun openAppNotificationSettings() {
            val dialog = NotificationPermissionDialog(requireActivity())
            dialog.show()
        }

        /**
         * Runs a first updateAlertPreferences right after loading the XML. From Android O the
         * status bar temperature row is removed from its parent, so later lookups of it return
         * null. The "view" and theme rows are shown only below Android Q.
         */
        override fun onCreateSettings(savedInstanceState: Bundle?) {
            addPreferencesFromResource(R.xml.notification_settings)
            updateAlertPreferences()

            val root = findPreference<PreferenceScreen>("root")!!
            val show = findPreference<Preference>("show")!!
            show.title = LocaleManager.getString("Ongoing notification")
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                show.summary = LocaleManager.getString("Temperature in Status Bar")
            }
            val showForecast = findPreference<Preference>("show_forecast")!!
            showForecast.title = LocaleManager.getString("Weather forecast")
            if (YoModel.licenseManager.isFree) {
                showForecast.summary = LocaleManager.getString("Available in Full Version")
            }
            val showOnLockScreen = findPreference<Preference>("show_on_lock_screen")!!
            showOnLockScreen.title = LocaleManager.getString("Show on Lock Screen")
            val temperature = findPreference<Preference>("show_temperature_in_status_bar")!!
            temperature.title = LocaleManager.getString("Temperature in Status Bar")
            temperature.summary =
                LocaleManager.getString("Show temperature for \"Home\" location")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                checkNotNull(temperature.parent).removePreference(temperature)
            }
            val warnings = findPreference<Preference>("warnings")!!
            warnings.title = LocaleManager.getString("Warnings")
            val alerts = findPreference<Preference>("alerts")!!
            alerts.title = LocaleManager.getString("Severe weather")
            alerts.summary = LocaleManager.getString("Hurricane, flood, earthquake and so on")
            val umbrella = findPreference<Preference>("umbrella")!!
            umbrella.title = LocaleManager.getString("Umbrella reminder")
            umbrella.summary = LocaleManager.getString("Rain warning in the morning")
            val temperatureLeap = findPreference<Preference>("temperature_leap")!!
            temperatureLeap.title = LocaleManager.getString("Sudden warming or cooling")
            val landscape = findPreference<Preference>("enable_landscape_notification")!!
            landscape.title = LocaleManager.getString("New landscapes added")

            val viewPreference = findPreference<Preference>("view")!!
            viewPreference.title = LocaleManager.getString("View")
            viewPreference.isVisible = isPreAndroidQ

            setupThemePreference()
        }

        /**
         * Only the theme list is handled. The value is applied by hand so that entry, the summary
         * and saveSettings see the new choice. Returning true lets the framework store it too.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            val listPreference = preference as? ListPreference
            if (listPreference != null) {
                val value = newValue as String
                listPreference.value = value
                listPreference.summary = listPreference.entry
                saveSettings()
            }
            return true
        }

        /**
         * Catches any change not already saved by a click before the screen leaves the foreground.
         */
        override fun onPause() {
            saveSettings()
            super.onPause()
        }

        /**
         * Requests that permissionHelper does not recognize stop after the base class.
         */
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            if (!permissionHelper.isHandled(requestCode)) return

            permissionHelper.handleResult(requestCode, permissions, grantResults)
        }

        /**
         * Runs on each return to the screen, so permission or channel changes made in system
         * settings appear. Stored values are rebound first, then the alert state is applied on
         * top.
         */
        override fun onStart() {
            super.onStart()
            requireActivity().title = LocaleManager.getString("Notifications")
            bindSettingValues()
            updateAlertPreferences()
        }
    }
}
