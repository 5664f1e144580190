package yo.lib.mp.model

import app.time.TimeUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LicenseTrialTest {
    private val day = 86400000L

    private fun managerStartedDaysAgo(days: Long): LicenseManager {
        val lm = LicenseManager()
        lm.trialStartGmt = TimeUtils.nowGmt() - days * day
        return lm
    }

    @Test
    fun trialCountsSevenDaysFromItsStart() {
        assertTrue(managerStartedDaysAgo(0).isTrial)
        assertTrue(managerStartedDaysAgo(3).isTrial)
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
    fun aNewManagerIsNotUnlimited() {
        val lm = LicenseManager()
        assertFalse(lm.isUnlimited)
        assertTrue(lm.isFree)
        assertFalse(lm.isNoAdsPurchased)
    }

    @Test
    fun localDiscountLastsUntilItsExpiration() {
        val discount = LocalDiscount()
        discount.yearDiscountId = "yearly_40_off"
        discount.expirationGmt = TimeUtils.nowGmt() + day
        assertTrue(discount.isActive)
        discount.expirationGmt = TimeUtils.nowGmt() - day
        assertFalse(discount.isActive)
    }
}
