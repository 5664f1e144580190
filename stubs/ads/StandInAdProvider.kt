// A stand-in for an ad network's rewarded-ad loader (see AdvertisingFactory): a load succeeds on
// the next main-thread turn while the network has fill, else fails with the no-fill code 3.
package ads

import android.os.Handler
import android.os.Looper

class StandInAdProvider(private val networkId: String) : AdIdProvider {
    private var firstLoad = true

    /**
     * How many more ads the network can serve; tests lower it to see the no-fill path.
     */
    var fill = Int.MAX_VALUE

    var loadCount = 0
        private set

    private var loadedAd: RewardedAd? = null

    override fun getId(): String = networkId

    override fun isFirstLoad(): Boolean = firstLoad

    override fun setFirstLoad(value: Boolean) {
        firstLoad = value
    }

    override fun getRewardedAd(): RewardedAd? = loadedAd

    override fun startLoad(listener: RewardedAdLoadListener) {
        loadCount++
        Handler(Looper.getMainLooper()).post {
            if (fill > 0) {
                fill--
                loadedAd = StandInRewardedAd()
                listener.onRewardedAdLoaded()
            } else {
                listener.onRewardedAdFailedToLoad(NO_FILL)
            }
        }
    }

    companion object {
        const val NO_FILL = 3
    }
}
