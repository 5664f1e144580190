package app.debug

import buildinfo.BuildInfo
import yo.lib.mp.model.YoModel

/**
 * Keeps the store's purchases current while the main screen is in front: each start asks the
 * store for the purchases again, so one made or cancelled meanwhile takes effect.
 */
class AppStoreController(private val fragment: MainFragment) {
    private var isStarted = false

    fun onStart() {
        if (isStarted) return
        isStarted = true
        if (!BuildInfo.isBillingSupported()) return
        val billingController = YoModel.billingController
        if (billingController.isStarted) {
            billingController.requestPurchases(false)
        }
    }

    fun onStop() {
        isStarted = false
    }

    fun dispose() {
        isStarted = false
    }
}
