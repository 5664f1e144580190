package yo.app

import app.host.UnsupportedBillingFactory
import yo.lib.mp.model.YoModel

/**
 * Sets up the outside services the Application needs once Host is attached.
 */
object AppCenterInitializer {
    /**
     * No store billing service is available in this build: the billing controller gets the
     * factory that supports none, so nothing is ever bought through it.
     */
    @JvmStatic
    fun initBilling() {
        YoModel.billingServiceFactory = UnsupportedBillingFactory()
    }
}
