package app.host

import android.app.Activity
import app.platform.PresenterFactory as PlatformActivityFactory
import app.signin.SignInService

class ActivityHandleFactory : PlatformActivityFactory() {
    override fun createPresenter(activity: Activity): SignInService {
        // Sign-in creation is delegated to the host's component factory for the given
        // activity.
        return Host.factory.createActivityHelper(activity)
    }
}
