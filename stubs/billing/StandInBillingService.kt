// A stand-in for a store's billing service (Play Billing, RuStore, Huawei IAP are outside services
// that can't be had here). It connects at once and holds no purchases: the user is unpaid. Only a
// test's own call to setPurchasesForTest gives it purchases; nothing in the program calls it.
package billing

import rs.core.task.CallbackTask
import rs.lib.android.billing.IAndroidBillingService
import rs.core.task.Task2
import yo.lib.mp.model.billing.BillingServiceFactory

class StandInBillingService(id: String) : BillingService(id), IAndroidBillingService {
    private var testPurchases: List<Purchase> = emptyList()
    var isConnected = false
        private set

    override fun connect(callback: (hasError: Boolean) -> Unit) {
        isConnected = true
        callback(false)
    }

    override fun trackPurchases(withPending: Boolean, callback: ((List<Purchase>?, Exception?) -> Unit)?) {
        if (!isConnected) {
            callback?.invoke(null, IllegalStateException("Billing service is not connected"))
            return
        }
        updatePurchases(testPurchases)
        callback?.invoke(purchases, null)
    }

    override fun createLoadProductDetailsTask(isPurchasesRefreshRequested: Boolean): Task2 {
        return CallbackTask {
            // No store answers here, so no product has details.
            skuDetailsList = emptyList()
            if (isPurchasesRefreshRequested) trackPurchases(false)
        }
    }

    override fun executeMangeSubscriptionIntent(productId: String, purchase: Purchase) {
        throw UnsupportedOperationException("No store to manage subscription $productId")
    }

    override fun isDiscountStillGranted(): Boolean {
        return purchases.isEmpty()
    }

    /**
     * Test hook: the purchases the store would report on the next trackPurchases.
     */
    fun setPurchasesForTest(list: List<Purchase>) {
        testPurchases = ArrayList(list)
        updatePurchases(testPurchases)
    }
}

class StandInBillingServiceFactory : BillingServiceFactory() {
    override fun createBillingService(id: String): BillingService {
        return StandInBillingService(id)
    }
}
