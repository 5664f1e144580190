package ads

import android.app.Activity
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/**
 * A rewarded video started from an activity: its view model waits for a rewarded video or an
 * interstitial to load and reports the result through viewModel.onFinish.
 */
class RewardedVideo(val activity: Activity) {
    val viewModel = RewardedVideoWithFallbackViewModel()

    init {
        // The view model picks the ad that has loaded; it is shown over the activity.
        viewModel.onShowRewardedVideo.listen { viewModel.rewardedVideoOwner.show(activity) }
        viewModel.onShowInterstitial.listen { viewModel.interstitialOwner.show(activity) }
    }

    fun start() {
        viewModel.show()
    }

    fun dispose() {
        viewModel.dispose()
    }
}
