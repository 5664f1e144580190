/*
 * Reports a rewarded ad's load: loaded, or failed with an error code.
 */
package ads

interface RewardedAdLoadListener {
    fun onRewardedAdLoaded()

    fun onRewardedAdFailedToLoad(errorCode: Int)
}
