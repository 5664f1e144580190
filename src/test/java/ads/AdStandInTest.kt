package ads

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdStandInTest {
    private class Events : AdListener() {
        val seen = ArrayList<String>()
        override fun onAdLoaded() { seen.add("loaded") }
        override fun onAdImpression() { seen.add("impression") }
        override fun onAdClicked() { seen.add("clicked") }
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) { seen.add("failed") }
    }

    @Test
    fun rewardedLoadAnswersOnTheNextTurnAndRunsOutOfFill() {
        val provider = AdvertisingFactory().createPrimary() as StandInAdProvider
        val results = ArrayList<String>()
        val listener = object : RewardedAdLoadListener {
            override fun onRewardedAdLoaded() { results.add("loaded") }
            override fun onRewardedAdFailedToLoad(errorCode: Int) { results.add("failed:$errorCode") }
        }
        assertTrue(provider.isFirstLoad)
        provider.fill = 1
        provider.startLoad(listener)
        assertTrue(results.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded"), results)
        provider.startLoad(listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded", "failed:3"), results)
        assertEquals(2, provider.loadCount)
    }

    @Test
    fun bannerReportsLoadImpressionAndClick() {
        val context = RuntimeEnvironment.getApplication()
        val banner = BannerAdView(context, "unit")
        val events = Events()
        banner.load(events)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(banner.isLoaded)
        banner.view.performClick()
        assertEquals(listOf("loaded", "impression", "clicked"), events.seen)
        banner.destroy()
        assertTrue(banner.isDestroyed)
    }

    @Test
    fun destroyedBannerReportsNothing() {
        val context = RuntimeEnvironment.getApplication()
        val banner = BannerAdView(context, "unit")
        val events = Events()
        banner.load(events)
        banner.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(banner.isLoaded)
        assertTrue(events.seen.isEmpty())
    }
}
