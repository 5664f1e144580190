package app.debug

import app.analytics.Analytics2
import subscription.SubscriptionNavigator
import yo.lib.mp.model.YoModel

/**
 * Opens the store's subscription page from the main screen (its result comes back under the
 * caller's request code) and refreshes the purchases when the screen comes back.
 */
class SubscriptionController(private val fragment: MainFragment) {
    private var isStarted = false
    private var isOpen = false

    fun start() {
        isStarted = true
    }

    fun open(source: Int, requestCode: Int) {
        if (!isStarted) return
        Analytics2.logEvent("subscription_open", mapOf("source" to source))
        isOpen = true
        val intent = SubscriptionNavigator.getIntent(fragment.requireContext())
        fragment.activityResultController.startForResult(requestCode, fragment, intent)
    }

    /** Back from the store page: the purchases are asked again, so a new one takes effect. */
    fun onResume() {
        if (!isStarted || !isOpen) return
        isOpen = false
        val billingController = YoModel.billingController
        if (billingController.isStarted) {
            billingController.requestPurchases(false)
        }
    }

    fun dispose() {
        isStarted = false
    }
}
