package app.host

import android.app.Activity
import app.platform.PlatformActivityFactory
import app.signin.SignInService

class ActivityHandleFactory : PlatformActivityFactory() {
    override fun createSignInService(activity: Activity): SignInService {
        // Sign-in creation is delegated to the host's weather request factory for the given
        // activity.
        return Host.weatherRequestFactory.createSignInService(activity)
    }
}
