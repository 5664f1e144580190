// A stand-in for an ad network's loaded rewarded ad (see StandInAdProvider): shown, it stays open
// until the user watches it to its end (the network's reward, then the close) or closes it early
// (the close only); nothing here rewards on its own.
package ads

import android.app.Activity

class StandInRewardedAd : RewardedAd {
    var isShowing = false
        private set
    private var onRewarded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null

    override fun show(activity: Activity, onRewarded: () -> Unit, onClosed: () -> Unit) {
        check(!isShowing) { "already showing" }
        isShowing = true
        this.onRewarded = onRewarded
        this.onClosed = onClosed
    }

    /** The user watches the video to its end: the network rewards, then the ad closes. */
    fun watchToEnd() {
        checkNotNull(onRewarded).invoke()
        close()
    }

    /** The user closes the ad. */
    fun close() {
        check(isShowing) { "not showing" }
        isShowing = false
        checkNotNull(onClosed).invoke()
    }
}
