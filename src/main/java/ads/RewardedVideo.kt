package ads

import android.app.Activity
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/**
 * A rewarded video started from an activity: its view model waits for a rewarded video or an
 * interstitial to load and reports the result through viewModel.onFinish.
 */
class RewardedVideo(val activity: Activity) {
    val viewModel = RewardedVideoWithFallbackViewModel()

    fun start() {
        viewModel.show()
    }

    fun dispose() {
        viewModel.dispose()
    }
}
