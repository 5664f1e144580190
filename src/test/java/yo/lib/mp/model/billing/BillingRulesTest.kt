/*
 * Checks static string rules in BillingModel and LocalDiscount: the licence key coupon shape, the
 * single dummy purchase id, and which discount ids map to a percent.
 */
package yo.lib.mp.model.billing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.lib.mp.model.LocalDiscount

class BillingRulesTest {
    @Test
    fun licenceKeyCouponHasFiveGroupsOfFourHexDigits() {
        assertTrue(BillingModel.isLicenseKeyCoupon("0a1b-2c3d-4e5f-6789-abcd"))
        // Surrounding spaces and upper case are accepted, so the check trims the input and ignores
        // case.
        assertTrue(BillingModel.isLicenseKeyCoupon(" 0A1B-2C3D-4E5F-6789-ABCD "))
        assertFalse(BillingModel.isLicenseKeyCoupon(null))
        assertFalse(BillingModel.isLicenseKeyCoupon(""))
        assertFalse(BillingModel.isLicenseKeyCoupon("0a1b-2c3d-4e5f-6789"))
        // A single non-hex letter, g, is enough to reject the key.
        assertFalse(BillingModel.isLicenseKeyCoupon("0a1b-2c3d-4e5f-6789-abcg"))
        assertFalse(BillingModel.isLicenseKeyCoupon(BillingModel.HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON))
    }

    @Test
    fun onlyTheDummyPurchaseIsDropped() {
        assertTrue(BillingModel.isDummyPurchase(BillingModel.PAR_DUMMY_RUSTORE_PURCHASE_ID))
        assertFalse(BillingModel.isDummyPurchase(null))
        assertFalse(BillingModel.isDummyPurchase("p1"))
    }

    @Test
    fun onlyTheYearly40OffDiscountIsKnown() {
        assertEquals(40, LocalDiscount.findDiscountPercent(BillingModel.YEARLY_40_OFF))
        assertTrue(LocalDiscount.isDiscountKnown("yearly_40_off"))
        // An unknown id, or null, maps to 0 instead of failing.
        assertEquals(0, LocalDiscount.findDiscountPercent(BillingModel.UNLIMITED_YEARLY))
        assertEquals(0, LocalDiscount.findDiscountPercent(null))
        // Another 40-off id is still not known, so the match is by exact id and not by the percent
        // in its name.
        assertFalse(LocalDiscount.isDiscountKnown(BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID))
    }
}
