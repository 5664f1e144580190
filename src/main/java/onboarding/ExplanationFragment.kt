/*
 * Explains why location access is needed before the permission request is made. Next calls
 * onExplanationNext on the activity's onboarding controller, which asks for the location
 * permissions. A note about background location use is shown only below Android 11 (API R), with
 * an extra sentence about ads for free licenses. The image is hidden in landscape on compact
 * screens, and updateImageVisibility runs again on each configuration change so that rotating the
 * device updates it.
 */
package onboarding

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.activity.BaseFragment
import app.locale.LocaleManager
import device.DeviceInfo
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

class ExplanationFragment : BaseFragment() {
    init {
        logTag = "ExplanationFragment"
    }

    override fun isRestorable(): Boolean = false

    private fun updateImageVisibility(view: View) {
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val imageView = view.findViewById<ImageView>(R.id.image)
        // Portrait always shows the image, and landscape shows it only when
        // DeviceInfo.isCompactScreen() is false. For example, landscape on a compact screen gives
        // GONE, while landscape on a larger screen stays VISIBLE.
        imageView.visibility = if (portrait || !DeviceInfo.isCompactScreen()) View.VISIBLE else View.GONE
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // requireView throws when the fragment has no view, so this relies on the configuration
        // change arriving after the view was created.
        val view = requireView()
        updateImageVisibility(view)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_permission_explanation_fragment, container, false)
        val button = view.findViewById<Button>(R.id.button)
        button.text = LocaleManager.getString("Next")

        val onboardingController = checkNotNull((activity as MainActivity).onboarding)
        button.setOnClickListener { onboardingController.onExplanationNext() }

        var textView = view.findViewById<TextView>(R.id.top_text)
        textView.text = LocaleManager.getString("Allow YoWindow to access your location")

        textView = view.findViewById(R.id.bottom_text)
        textView.text = LocaleManager.getString("Get accurate weather forecast right for your location.")

        val locationBgInfo = view.findViewById<TextView>(R.id.background_info)
        val isLocationNeedInBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        locationBgInfo.visibility = if (isLocationNeedInBackground) View.VISIBLE else View.GONE
        var text = LocaleManager.getString("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        if (YoModel.licenseManager.isFree) {
            text += " " + LocaleManager.getString("This data is also used to support ads.")
        }
        locationBgInfo.text = text
        updateImageVisibility(view)
        return view
    }
}
