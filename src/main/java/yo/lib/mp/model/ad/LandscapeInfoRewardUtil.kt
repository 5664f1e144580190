package yo.lib.mp.model.ad

import runtime.Clock
import debug.DebugFlags
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeInfoRewardUtil {
    fun updateTrialModeAfterRewardedVideo(landscapeInfo: LandscapeInfo, threeDays: Boolean) {
        landscapeInfo.rewardedTrial = true
        // A three-day trial gets a zero timestamp, while a one-day trial is backdated so that it
        // expires soon.
        if (threeDays) {
            landscapeInfo.trialDaysCounter = 3
            landscapeInfo.trialTimestamp = 0
        } else {
            landscapeInfo.trialDaysCounter = 1
            // 23 hours 55 minutes ago
            landscapeInfo.trialTimestamp = Clock.now() - 86100000L
            if (DebugFlags.isDebug) {
                // 23 hours 59 minutes ago
                landscapeInfo.trialTimestamp = Clock.now() - 86340000L
            }
        }
        landscapeInfo.apply()
    }
}
