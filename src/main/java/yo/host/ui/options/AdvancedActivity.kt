/*
 * Opens the advanced settings screen: the activity puts AdvancedSettingsFragment into
 * android.R.id.content. The fragment builds its preferences from the advanced_settings XML, backed
 * by a MainSettings view model. Clicks on certain preference keys either finish the activity with
 * a result code, send report giving 5 and advertising giving 8, or open the server chooser dialog
 * or MelraRelActivity. Any other key falls through to default preference handling.
 */
package yo.host.ui.options

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import melrarel.MelraRelViewModel
import app.debug.ServerChooserDialog
import app.host.Host
import app.activity.FragmentHostActivity
import app.locale.LocaleManager
import settings.SettingsPreferenceFragment
import app.settings3.MainSettings
import app.settings3.SettingsScreen
import app.model.StoreConfig
import yo.app.R
import yo.host.ui.options.comments.MelraRelActivity

class AdvancedActivity : FragmentHostActivity(Host.instance, android.R.id.content) {
    override fun onInitHost(savedInstanceState: Bundle?) {
        title = LocaleManager.getString("Advanced")
    }

    override fun createFragment(savedInstanceState: Bundle?): Fragment? {
        return AdvancedSettingsFragment()
    }

    class AdvancedSettingsFragment : SettingsPreferenceFragment(R.xml.advanced_settings) {
        /**
         * The view model is obtained through the fragment as its ViewModelProvider owner.
         */
        override fun createModel(): SettingsScreen = ViewModelProvider((this as Fragment)).get(MainSettings::class.java) as SettingsScreen

        /**
         * Keys are matched ignoring case. Returning true marks the click handled, and false lets
         * the base class process it.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            val key: String? = preference.key
            val activity: Activity = requireActivity()
            if ("send_report".equals(key, true)) {
                // The thank-you toast is skipped on custom builds, but the activity still finishes
                // with result 5.
                if (!StoreConfig.isCustomBuild()) {
                    Toast.makeText(requireActivity(), LocaleManager.getString("Thank you!"), Toast.LENGTH_SHORT).show()
                }
                activity.setResult(5)
                activity.finish()
            } else if ("root_domain".equals(key, true)) {
                ServerChooserDialog.show(requireContext())
            }
            else if ("advertising".equals(key, true)) {
                activity.setResult(8)
                activity.finish()
            } else if ("blocked_accounts".equals(key, true)) {
                // No mode extra is added here, so MelraRelActivity runs in whatever mode it
                // defaults to. The banned branch below passes BANNED_MODE explicitly.
                val intent: Intent = Intent(requireActivity(), MelraRelActivity::class.java)
                startActivity(intent)
            } else if ("banned_accounts".equals(key, true)) {
                val intent: Intent = Intent(requireActivity(), MelraRelActivity::class.java)
                intent.putExtra(MelraRelViewModel.MODE_KEY, MelraRelViewModel.BANNED_MODE)
                startActivity(intent)
            } else {
                return false
            }
            return true
        }
    }
}
