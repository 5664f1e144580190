/*
 * Asks the user to confirm the location detected from the IP address. The top text shows that
 * location's name from LocationCache, and the Yes and No buttons call onConfirmationYes and
 * onConfirmationNo on the activity's onboarding controller. createView needs a MainActivity host
 * whose onboarding is non-null and has ipLocationInfo set, and throws otherwise.
 */
package onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.activity.BaseFragment
import app.locale.LocaleManager
import app.location2.LocationCache
import app.location2.LocationInfo
import yo.activity.MainActivity
import yo.app.R

class ConfirmationFragment : BaseFragment() {
    init {
        logTag = "ConfirmationFragment"
    }

    override fun isRestorable(): Boolean = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ip_location_confirmation_fragment, container, false)
        val onboarding = checkNotNull((activity as MainActivity).onboarding)

        val okButton = view.findViewById<Button>(R.id.right_button)
        okButton.isActivated = true
        okButton.text = LocaleManager.getString("Yes")
        okButton.setOnClickListener { onboarding.onConfirmationYes() }

        val noButton = view.findViewById<Button>(R.id.left_button)
        noButton.text = LocaleManager.getString("No")
        noButton.setOnClickListener { onboarding.onConfirmationNo() }

        val topTextView = view.findViewById<TextView>(R.id.top_text)
        // The controller shows this fragment only from continueWithIpLocation after ipLocationInfo
        // is set, so a null here throws instead of showing an empty name.
        val locationInfo: LocationInfo = onboarding.ipLocationInfo ?: throw NullPointerException("ipLocationInfo is null")
        val location = LocationCache.get(locationInfo.id)
        val locationName = location.name
        topTextView.text = locationName
        val bottomTextView = view.findViewById<TextView>(R.id.bottom_text)
        bottomTextView.text = LocaleManager.getString("Is this your location?")
        return view
    }
}
