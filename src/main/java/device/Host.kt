package device

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import platform.AppContext

/**
 * What the device offers the app beyond Android itself.
 */
object Host {

    /** Google Play services are installed and usable (the fused location provider needs them). */
    @JvmStatic
    val isGooglePlayServicesAvailable: Boolean
        get() = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContext.context) == ConnectionResult.SUCCESS
}
