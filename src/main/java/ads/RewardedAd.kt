package ads

import android.app.Activity

/**
 * A loaded rewarded ad, held until it is shown.
 */
interface RewardedAd {
    /**
     * Shows the ad full screen over the activity; the network then reports the reward (the video
     * watched to its end) and the close.
     */
    fun show(activity: Activity, onRewarded: () -> Unit, onClosed: () -> Unit)
}
