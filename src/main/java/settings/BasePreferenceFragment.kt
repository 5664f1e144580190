/*
 * Base settings fragment that hands preference building to subclasses through onCreateSettings,
 * which runs only if the host activity is ready when onCreate is called. It also removes list
 * dividers and, when the store config asks for it, adds the immersive UI flag. Click and change
 * callbacks report "not handled" by default.
 */
package settings

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.model.StoreConfig
import app.activity.FragmentHostActivity

abstract class BasePreferenceFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {
    /**
     * Records whether onCreateSettings ran; if the host was not ready at onCreate, nothing here
     * retries it later.
     */
    private var initialized = false

    init {
        // The fragment is not retained, so it is recreated with its activity and its preferences
        // are rebuilt.
        setRetainInstance(false)
    }

    // True unless the host is a FragmentHostActivity that is not ready yet
    private val isActivityReady: Boolean
        get() = activity !is FragmentHostActivity || (activity as FragmentHostActivity?)?.isReady == true

    /**
     * Left empty so nothing is loaded through this path; subclasses add their preferences in
     * onCreateSettings instead.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {}
    protected abstract fun onCreateSettings(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialized = isActivityReady
        if (initialized) {
            onCreateSettings(savedInstanceState)
        }
        if (StoreConfig.usesImmersiveMode()) {
            val decorView = requireActivity().window.decorView
            // OR keeps the flags already set and only adds the immersive one.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // A transparent drawable with zero height hides the dividers between preference rows.
        setDivider(ColorDrawable(0))
        setDividerHeight(0)
        return view
    }

    /**
     * Returning false tells the preference library that the click was not handled here.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        return false
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        return false
    }
}
