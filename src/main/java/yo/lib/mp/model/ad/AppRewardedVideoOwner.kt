package yo.lib.mp.model.ad

/**
 * The app's rewarded video owner: it holds the ad its provider loaded until it is shown, and the
 * video counts as watched only once the network reports the reward (onRewarded).
 */
class AppRewardedVideoOwner(id: String) : RewardedVideoOwner(id) {
    init {
        onAdLoaded.listen { rewardedAd = currentAdProvider.rewardedAd; isRewarded = false }
        onRewarded.listen { isRewarded = true }
    }
}
