package ads

/**
 * A loaded rewarded ad, held until it is shown.
 */
interface RewardedAd
