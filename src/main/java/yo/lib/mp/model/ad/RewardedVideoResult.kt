/*
 * Wraps a numeric outcome code for a rewarded-video offer; wasAdWatched is true only for a watched
 * rewarded or interstitial ad.
 */
package yo.lib.mp.model.ad

class RewardedVideoResult(val id: Int) {
    companion object {
        const val REWARDED_WATCHED = 1
        const val REWARDED_SKIPPED = 2
        const val INTERSTITIAL_WATCHED = 3
        const val TIMER_ELAPSED = 4
        const val SKIPPED = 5
        const val CANCELLED = 6
    }

    fun wasAdWatched(): Boolean {
        return id == REWARDED_WATCHED || id == INTERSTITIAL_WATCHED
    }
}
