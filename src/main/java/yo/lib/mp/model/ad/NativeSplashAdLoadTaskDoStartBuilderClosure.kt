/*
 * Receives the loaded native ad for a NativeSplashAdLoadTask and stores it, with its provider, on
 * the owner unless the task or owner no longer wants it.
 */
package yo.lib.mp.model.ad

import debug.DebugFlags
import ads.AdIdProvider
import ads.AdReadyListener

class NativeSplashAdLoadTaskDoStartBuilderClosure(
    private val task: NativeSplashAdLoadTask,
    private val adProvider: AdIdProvider?
) {

    fun onNativeAdLoaded(nativeAd: AdReadyListener) {

        rs.core.print(DebugFlags.adsLogTag, "onNativeAdLoaded()")
        task.owner.ad
        if (task.isCancelled) {
            nativeAd.destroy()
            return
        }
        if (task.isFinished) {
            return
        }
        // A disposing owner gets no ad, but the task still completes with done().
        if (task.owner.isDisposing) {
            nativeAd.destroy()
        } else {
            task.owner.ad = nativeAd
            task.owner.adProvider = adProvider
        }
        task.done()
    }
}
