/*
 * Marks a landscape's trial as won by a rewarded video: either a three-day counter with a zero
 * timestamp, or a one-day counter with a timestamp set back from now, then commits it with
 * apply().
 */
package yo.lib.mp.model.ad

import runtime.Clock
import debug.DebugFlags
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeInfoRewardUtil {
    fun updateTrialModeAfterRewardedVideo(landscapeInfo: LandscapeInfo, threeDays: Boolean) {
        landscapeInfo.setRewardedTrial(true)
        if (threeDays) {
            landscapeInfo.setTrialDaysCounter(3)
            landscapeInfo.setTrialTimestamp(0)
        } else {
            landscapeInfo.setTrialDaysCounter(1)
            // 23 hours 55 minutes ago
            landscapeInfo.setTrialTimestamp(Clock.now() - 86100000L)
            if (DebugFlags.isDebug) {
                // 23 hours 59 minutes ago
                landscapeInfo.setTrialTimestamp(Clock.now() - 86340000L)
            }
        }
        landscapeInfo.apply()
    }
}
