/*
 * Offers an in-app update at startup and remembers which release was offered. The static
 * needUpdate gate requires store payments, a new release flagged in remote config, and a release
 * code that differs from the stored last offered code. onLaunch then starts an update session on
 * the main fragment's update controller. The session callback stores the release code, except on a
 * "tryAgain" error, and finishes the guide unless it is already finishing.
 */
package app.startup

import app.guide.TimedGuide
import app.model.StoreConfig
import rs.core.RsError
import rs.core.p
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel

class AppUpdateGuide(host: StartupPromoChooser) : TimedGuide(host) {

    companion object {
        fun needUpdate(): Boolean {
            if (!StoreConfig.hasStorePayments()) return false
            val remoteConfig = YoModel.remoteConfig
            p("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=${remoteConfig.isNewReleaseAvailable}, release_version_code=${remoteConfig.releaseVersionCode}")
            if (!remoteConfig.isNewReleaseAvailable) return false
            val releaseCode = remoteConfig.releaseVersionCode
            val lastOfferCode = GeneralOptions.instance.appUpdateOptions.lastOfferVersionCode
            p("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=$lastOfferCode")
            // Any difference counts, older or newer: last offer 41 with release 42 gives true,
            // while 42 with 42 gives false.
            return lastOfferCode != releaseCode
        }
    }

    private fun onUpdateCallback(guide: AppUpdateGuide, error: RsError?) {
        val finishing = guide.finishRequested
        p("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=$error, myIsCancelled=$finishing")
        if (error?.getErrorId() != "tryAgain") {
            // A "tryAgain" error leaves the offer open for the same release
            val versionCode = YoModel.remoteConfig.releaseVersionCode
            GeneralOptions.instance.appUpdateOptions.lastOfferVersionCode = versionCode
        }
        if (guide.finishRequested) return
        guide.finish()
    }

    override fun onLaunch() {
        val controller = (host as StartupPromoChooser)
        val updateController = checkNotNull(controller.mainFragment.appUpdateController)
        updateController.startUpdateSession(0) { e -> onUpdateCallback(this, e) }
    }
}
