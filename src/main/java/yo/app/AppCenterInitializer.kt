package yo.app

import billing.StandInBillingServiceFactory
import yo.lib.mp.model.YoModel

/**
 * Sets up the outside services the Application needs once Host is attached.
 */
object AppCenterInitializer {
    /**
     * The stores' billing services are outside services: the billing controller gets the stand-in's
     * factory (billing.StandInBillingService), which holds no purchase, so the user stays unpaid.
     */
    @JvmStatic
    fun initBilling() {
        YoModel.billingServiceFactory = StandInBillingServiceFactory()
    }
}
