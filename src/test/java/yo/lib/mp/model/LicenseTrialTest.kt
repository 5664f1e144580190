/*
 * Checks the licence trial and discount rules. A trial counts from trialStartGmt for TRIAL_DAYS
 * days, and a discarded trial is over. A started trial survives a write and read of
 * LicenseOptions. While a local discount is active, it replaces the discount the remote config
 * gives. The tests that read YoModel.licenseManager initialize SystemContext first.
 */
package yo.lib.mp.model

import app.remoteconfig.FirebaseRemoteConfigProvider
import app.system.SystemContext
import app.time.TimeUtils
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.lib.mp.model.options.LicenseOptions

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LicenseTrialTest {
    private val day = 86400000L

    /**
     * Backdates the trial start by whole days from the present GMT time; for 3 days that is now
     * minus 259200000 ms.
     */
    private fun managerStartedDaysAgo(days: Long): LicenseManager {
        val lm = LicenseManager()
        lm.trialStartGmt = TimeUtils.nowGmt() - days * day
        return lm
    }

    @Test
    fun trialCountsSevenDaysFromItsStart() {
        assertTrue(managerStartedDaysAgo(0).isTrial)
        assertTrue(managerStartedDaysAgo(3).isTrial)
        // A trial begun exactly TRIAL_DAYS days ago is still on, and one begun a day earlier is
        // over.
        assertTrue(managerStartedDaysAgo(LicenseManager.TRIAL_DAYS.toLong()).isTrial)
        assertFalse(managerStartedDaysAgo(LicenseManager.TRIAL_DAYS + 1L).isTrial)
        assertFalse(managerStartedDaysAgo(30).isTrial)
    }

    @Test
    fun discardedTrialIsOver() {
        val lm = managerStartedDaysAgo(1)
        lm.discardTrial()
        assertFalse(lm.isTrial)
    }

    @Test
    fun aStartedTrialIsSavedWithTheOptionsAndCountsFromItsStartAfterAReload() {
        SystemContext.initialize("yo.app", RuntimeEnvironment.getApplication())
        val lm = YoModel.licenseManager
        // a prize (football, the egg hunt) starts the trial so
        lm.resetTrialStart()
        val start = lm.trialStartGmt
        val saved = LinkedHashMap<String, JsonElement>()
        LicenseOptions.writeJson(saved)
        // Discarding between the write and the read shows that readJson restores the start from
        // the saved map, not from the value left in memory.
        lm.discardTrial()
        LicenseOptions.readJson(JsonObject(saved))
        // Compared in whole seconds, so a start read back at second precision still matches:
        // 123456 ms and 123999 ms both give 123.
        assertEquals(start / 1000, lm.trialStartGmt / 1000)
        assertTrue(lm.isTrial)

        lm.discardTrial()
        saved.clear()
        LicenseOptions.writeJson(saved)
        LicenseOptions.readJson(JsonObject(saved))
        assertFalse("a discarded trial stays over after a reload", lm.isTrial)
    }

    @Test
    fun aNewManagerIsNotUnlimited() {
        val lm = LicenseManager()
        assertFalse(lm.isUnlimited)
        assertTrue(lm.isFree)
        assertFalse(lm.isNoAdsPurchased)
    }

    @Test
    fun anActiveLocalDiscountOverridesTheRemoteSale() {
        val app = RuntimeEnvironment.getApplication()
        SystemContext.initialize("yo.app", app)
        FirebaseApp.initializeApp(app)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("discount_percent" to 25, "sale_year_sku" to "yearly_25_off"))
        YoModel.remoteConfig = YoRemoteConfig(FirebaseRemoteConfigProvider())
        val lm = YoModel.licenseManager
        assertEquals(25, lm.discountPercent)
        assertEquals("yearly_25_off", lm.yearDiscountId)

        lm.localDiscount.yearDiscountId = "yearly_40_off"
        lm.localDiscount.expirationGmt = TimeUtils.nowGmt() + day
        // Once its expiration lies ahead, the local id yearly_40_off decides both values, and its
        // 40 replaces the remote discount_percent of 25.
        assertEquals(40, lm.discountPercent)
        assertEquals("yearly_40_off", lm.yearDiscountId)
    }

    @Test
    fun localDiscountLastsUntilItsExpiration() {
        val discount = LocalDiscount()
        discount.yearDiscountId = "yearly_40_off"
        discount.expirationGmt = TimeUtils.nowGmt() + day
        assertTrue(discount.isActive)
        // An expiration a day in the past makes the same discount inactive.
        discount.expirationGmt = TimeUtils.nowGmt() - day
        assertFalse(discount.isActive)
    }
}
