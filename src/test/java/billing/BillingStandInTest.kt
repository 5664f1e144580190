package billing

import app.json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BillingStandInTest {
    private val purchaseJson = """{"subscription":{"signature":"sig","serviceId":"play",
        "purchase":{"orderId":"GPA.1","productId":"unlimited_yearly","purchaseState":0,
        "purchaseToken":"tok","purchaseId":"p1","autoRenewing":true}}}"""

    private fun parsePurchase(raw: String): Purchase {
        val p = Purchase()
        p.parseSubscription(JsonUtils.parseObject(raw))
        return p
    }

    @Test
    fun standInAnswersUnpaid() {
        val service = StandInBillingService(BillingServiceIds.playServiceId())
        var hasError: Boolean? = null
        service.connect { hasError = it }
        assertEquals(false, hasError)
        var answer: List<Purchase>? = null
        service.trackPurchases(false) { list, e ->
            assertNull(e)
            answer = list
        }
        assertNotNull(answer)
        assertTrue(answer!!.isEmpty())
        assertTrue(service.purchases.isEmpty())
        assertTrue(service.isDiscountStillGranted())
    }

    @Test
    fun trackingBeforeConnectReportsAnError() {
        val service = StandInBillingService(BillingServiceIds.ruStoreServiceId())
        var error: Exception? = null
        service.trackPurchases(false) { _, e -> error = e }
        assertNotNull(error)
        assertTrue(service.purchases.isEmpty())
    }

    @Test
    fun onlyTheTestHookGivesAPurchase() {
        val service = StandInBillingService(BillingServiceIds.playServiceId())
        var updates = 0
        service.onPurchasesUpdated.connectAction { updates++ }
        service.connect { }
        service.trackPurchases(true)
        assertTrue(service.purchases.isEmpty())
        service.setPurchasesForTest(listOf(parsePurchase(purchaseJson)))
        assertEquals(1, service.purchases.size)
        assertEquals("unlimited_yearly", service.purchases[0].sku)
        assertFalse(service.isDiscountStillGranted())
        assertEquals(2, updates)
    }

    @Test
    fun purchaseReadsAndWritesItsSubscription() {
        val p = parsePurchase(purchaseJson)
        assertEquals("GPA.1", p.orderId)
        assertEquals("unlimited_yearly", p.sku)
        assertEquals("p1", p.purchaseId)
        assertEquals("play", p.serviceId)
        val out = LinkedHashMap<String, JsonElement>()
        p.writeJson(out)
        val copy = Purchase()
        copy.parseSubscription(JsonObject(out))
        assertEquals(p, copy)
        assertEquals("play", copy.serviceId)
    }

    @Test
    fun skuDetailsNeedTheirRequiredFields() {
        val full = JsonUtils.parseObject("""{"sku":"unlimited_yearly","price":"9.99","priceCurrencyCode":"USD","priceAmountMicros":9990000}""")
        val details = SkuDetails.fromJson(full)
        assertNotNull(details)
        assertEquals(9990000L, details!!.priceAmountMicros)
        assertNull(details.introductoryPrice)
        val free = JsonUtils.parseObject("""{"sku":"x","price":"0","priceCurrencyCode":"USD","priceAmountMicros":0}""")
        assertNull(SkuDetails.fromJson(free))
        val noSku = JsonUtils.parseObject("""{"price":"9.99","priceCurrencyCode":"USD","priceAmountMicros":9990000}""")
        assertNull(SkuDetails.fromJson(noSku))
    }
}
