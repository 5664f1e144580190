/*
 * Handles a rewarded video's finish event by unsubscribing itself from onFinish, then passing the
 * result to the fragment's view model, disposing the video and clearing the fragment's
 * rewardedVideoHelper.
 */
package app.landscape.binding

import rs.core.event.ObjectEventListener
import ads.RewardedVideo
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

class RewardedVideoFinishListener internal constructor(
    private val rewardedVideo: RewardedVideo,
    private val fragment: LandscapeCardFragment
) : ObjectEventListener<RewardedVideoWithFallbackViewModel.FinishEvent> {
    override fun onEvent(value: RewardedVideoWithFallbackViewModel.FinishEvent) {
        rewardedVideo.viewModel.onFinish.removeListener(this)
        fragment.viewModel.onRewardedVideoFinished(value.result)
        rewardedVideo.dispose()
        fragment.rewardedVideoHelper = null
    }
}
