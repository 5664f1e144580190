package app.host

import android.app.Activity
import app.platform.PresenterFactory
import app.signin.SignInService

class ActivityHandleFactory : PresenterFactory() {
    override fun createPresenter(activity: Activity): SignInService {
        // Sign-in creation is delegated to the host's component factory for the given
        // activity.
        return Host.factory.createActivityHelper(activity)
    }
}
