/*
 * Wires YoModel with an empty remote config and the billing package's service factory, then starts
 * a BillingController. It then sets the purchase list by hand and checks that licence.isUnlimited
 * follows it both ways. The factory, the remote config and the licence manager's link to the
 * billing model are all set before start is called.
 */
package yo.lib.mp.model.billing

import android.app.Application
import android.os.Looper
import app.analytics.RemoteConfigProvider
import app.json.JsonUtils
import app.system.SystemContext
import billing.Purchase
import billing.StandInBillingService
import billing.StandInBillingServiceFactory
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resource.ResourceLocator
import rs.core.task.NoopTask
import rs.core.task.Task2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig

/**
 * The billing controller as the model starts it, on the store's billing stand-in: the user stays
 * unpaid and locked, and only a purchase the store reports unlocks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingControllerTest {
    /**
     * Remote config that answers false, an empty string or 0 for any key, so no sale or flag comes
     * from remote config.
     */
    private class NoRemoteConfig : RemoteConfigProvider {
        override fun setDebugMode(debugMode: Boolean) {}
        override fun createFetchTask(cacheExpiration: Long): Task2 = NoopTask()
        override fun createDefaultsTask(xmlLocator: ResourceLocator): Task2 = NoopTask()
        override fun activate() {}
        override fun getBoolean(key: String) = false
        override fun getString(key: String) = ""
        override fun getLong(key: String) = 0L
    }

    /**
     * Builds a Purchase from the JSON shape parseSubscription reads; only the product id varies
     * between calls.
     */
    private fun purchase(sku: String): Purchase {
        val json = """{"subscription": {"serviceId": "play", "purchase": {"orderId": "o1", "productId": "$sku"}}}"""
        return Purchase().also { it.parseSubscription(JsonUtils.parseElement(json) as JsonObject) }
    }

    @Test
    fun unpaidUntilTheStoreReportsAPurchase() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        platform.AppContext.init("test", app)
        YoModel.remoteConfig = YoRemoteConfig(NoRemoteConfig())
        YoModel.billingServiceFactory = StandInBillingServiceFactory()
        val licence = YoModel.licenseManager
        licence.billingModel = YoModel.billingModel
        val controller = BillingController()
        YoModel.billingController = controller

        controller.start()
        licence.updateUnlimited()
        // Idling the main looper lets work posted by start and updateUnlimited finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        // The cast holds because the factory set above is what makes the service.
        val service = controller.service as StandInBillingService
        assertTrue(service.isConnected)
        assertTrue(service.purchases.isEmpty())
        assertNull(YoModel.billingModel.purchase)
        assertFalse(licence.isUnlimited)
        assertTrue(licence.isFree)

        // a purchase of something other than the unlimited subscriptions unlocks nothing
        service.setPurchasesForTest(listOf(purchase("coffee")))
        assertFalse(licence.isUnlimited)

        // Setting purchases updates billingModel.purchase and the licence with no looper idle in
        // between, so the update takes effect at once.
        service.setPurchasesForTest(listOf(purchase(BillingModel.UNLIMITED_YEARLY)))
        assertEquals(BillingModel.UNLIMITED_YEARLY, YoModel.billingModel.purchase?.sku)
        assertTrue(licence.isUnlimited)

        // An empty list takes the unlock away again, so isUnlimited is recomputed on every change
        // to the list, not set once.
        service.setPurchasesForTest(emptyList())
        assertFalse(licence.isUnlimited)
    }
}
