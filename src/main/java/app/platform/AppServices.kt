/*
 * Holds process-wide services that are assigned at startup and exposed as statics to Java; reading
 * a lateinit member before it is assigned throws, while tracker may stay null.
 */
package app.platform

import app.launch.LaunchCallback
import app.map.MapFactory
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
object AppServices {
    @JvmStatic
    var tracker: LaunchCallback? = null
    @JvmStatic
    lateinit var dynamicLinks: FirebaseDynamicLinks
    @JvmStatic
    lateinit var fileProviderAuthority: String
    @JvmStatic
    lateinit var signInClient: PresenterFactory
    @JvmStatic
    lateinit var mapFactory: MapFactory
}
