/*
 * Runs one native splash ad load as a Task2 for a NativeSplashAdOwner. doStart either finishes at
 * once, when the owner still holds an unshown ad, or gives an AdLoader the owner's current
 * provider and a NativeSplashAdLoadTaskDoStartBuilderClosure, whose callback ends the task with
 * done(). Loader failures and an optional timeout timer end the task with an error instead.
 * doFinish tears the timer down.
 */
package yo.lib.mp.model.ad

import app.locale.LocaleManager
import ads.AdListener
import ads.AdLoader
import app.analytics.Analytics2
import rs.core.RsError
import rs.core.event.ObjectEventListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.ad.AdLoadError
import app.time.DelayTimer

class NativeSplashAdLoadTask(internal val owner: NativeSplashAdOwner) : Task2() {

    /**
     * Zero disables the timeout. Set it before start and keep it unchanged, because doFinish
     * repeats the same check to decide whether timeoutTimer was created.
     */
    @JvmField
    var timeoutMs: Long = 0
    private var adLoader: AdLoader? = null
    private lateinit var timeoutTimer: DelayTimer

    private val timeoutTick = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            errorFinish(RsError("timeout", LocaleManager.getString("Error")))
            Analytics2.logEvent(
                "post_splash_interstitial_load", hashMapOf(
                    "result" to "timeout"
                )
            )
        }
    }

    private val adListener = object : AdListener() {

        override fun onAdClicked() {
            owner.onAdClicked()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            // A failure reported after a cancel, or after another finish such as the timeout, is
            // dropped so the task finishes only once.
            if (isCancelled) {
                return
            }
            if (isFinished) {
                return
            }
            rs.core.severe("Admob.native.onAdFailedToLoad(), errorCode=" + errorCode)
            val e = AdLoadError(errorCode)
            errorFinish(e)
        }

        override fun onAdClosed() {
            owner.onAdClosed()
        }
    }

    override fun doStart() {
        rs.core.print("NativeSplashAdLoadTask.doStart()")
        if (timeoutMs != 0L) {
            timeoutTimer = DelayTimer(timeoutMs, 1)
            timeoutTimer.tickEvent.addListenerNow(timeoutTick)
            timeoutTimer.start()
        }

        // A new load is needed only when no ad is held or the held one was already displayed.
        if (!owner.isLoaded() || owner.wasShown) {
            val adProvider = owner.currentAdProvider
            val builder = NativeSplashAdLoadTaskDoStartBuilderClosure(this, adProvider)
            adLoader = AdLoader(owner.context, owner.id, builder, adListener)
        } else {
            done()
        }
    }

    override fun doCancel() {
    }

    override fun doFinish(event: TaskEvent) {
        rs.core.print("NativeSplashAdLoadTask.doFinish()")
        if (timeoutMs != 0L) {
            timeoutTimer.tickEvent.unsubscribe(timeoutTick)
            timeoutTimer.stop()
        }
    }
}
