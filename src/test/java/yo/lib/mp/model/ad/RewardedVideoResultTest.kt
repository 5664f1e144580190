/*
 * Checks that wasAdWatched is true for the two watched results, rewarded and interstitial, and
 * false for every skipped, cancelled or timed-out one.
 */
package yo.lib.mp.model.ad

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RewardedVideoResultTest {
    @Test
    fun onlyWatchedAdsCount() {
        assertTrue(RewardedVideoResult(RewardedVideoResult.REWARDED_WATCHED).wasAdWatched())
        assertTrue(RewardedVideoResult(RewardedVideoResult.INTERSTITIAL_WATCHED).wasAdWatched())
        // A skipped rewarded video does not count, even though it is the rewarded kind.
        assertFalse(RewardedVideoResult(RewardedVideoResult.REWARDED_SKIPPED).wasAdWatched())
        assertFalse(RewardedVideoResult(RewardedVideoResult.TIMER_ELAPSED).wasAdWatched())
        assertFalse(RewardedVideoResult(RewardedVideoResult.SKIPPED).wasAdWatched())
        assertFalse(RewardedVideoResult(RewardedVideoResult.CANCELLED).wasAdWatched())
    }
}
