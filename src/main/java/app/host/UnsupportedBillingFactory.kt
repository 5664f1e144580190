/*
 * Billing factory that refuses every request: createBillingService throws IllegalStateException
 * for any id.
 */
package app.host

import billing.BillingService
import yo.lib.mp.model.billing.BillingServiceFactory

class UnsupportedBillingFactory : BillingServiceFactory() {
    override fun createBillingService(id: String): BillingService {
        throw IllegalStateException("Unexpected")
    }
}
