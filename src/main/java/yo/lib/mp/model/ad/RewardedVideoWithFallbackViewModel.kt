/*
 * Runs one rewarded-ad request. show() registers listeners on the shared rewarded-video and
 * interstitial owners, then either shows a ready video at once or starts a one-second tick timer
 * while asking both owners to load. The wait ends when the video loads, when a load ends with the
 * interstitial ready, or after ten ticks. onShowAdvertising then picks the video, else the
 * interstitial, else finishes with code 4. Closing an ad emits onFinish and drops the listeners.
 */
package yo.lib.mp.model.ad

import rs.core.event.ActionSignal
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.print
import app.time.DelayTimer
import yo.lib.mp.model.YoModel

class RewardedVideoWithFallbackViewModel {
    val onShowInterstitial = ActionSignal()
    val onShowRewardedVideo = ActionSignal()
    var onFinish = FunctionSignal()
    val onAdLoadWaitStarted = FunctionSignal()
    val onAdLoadWaitTick = FunctionSignal()
    val onAdLoadWaitFinished = FunctionSignal()

    /**
     * Milliseconds waited in the current load wait, always a whole number of ticks; reset whenever
     * the timer starts or stops.
     */
    private var waitedTime: Int = 0
    /**
     * Non-null only while a load wait runs; showAd and onVideoLoadFinished use it to tell whether
     * a wait is in progress.
     */
    private var waitTimer: DelayTimer? = null
    val rewardedVideoOwner: RewardedVideoOwner = YoModel.ad.rewardedVideoOwner
    val interstitialOwner: InterstitialOwner = YoModel.ad.interstitialOwner

    private var isInfiniteTimer: Boolean = false

    private var isTestingVideoAdLoadFailed: Boolean = false

    private var isTestingTimer: Boolean = false

    /**
     * True from showAd until onShowAdvertising picks an outcome; load callbacks outside that span
     * are ignored.
     */
    private var isShowing: Boolean = false


    private val onInterstitialClosed = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Any interstitial close while listeners are registered ends the request with result
            // code 3.
            finish(RewardedVideoResult(3))
        }
    }
    private val onVideoAdRewarded = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Only logs; whether the reward was earned is read from rewardedVideoOwner.isRewarded
            // when the video closes.
            log("onVideoAdRewarded")
        }
    }

    private val onVideoAdClosed = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdClosed")
            handleVideoAdClosed()
        }
    }

    private val onVideoAdLoaded = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdLoaded")
            onVideoLoadFinished(true)
        }
    }

    private val onVideoAdLoadError = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            log("onVideoAdLoadError")
            onVideoLoadFinished(false)
        }
    }

    private val onWaitTimerTick = object : ObjectEventListener<DelayTimer> {
        override fun onEvent(value: DelayTimer) {
            // Each tick adds 1000 ms, so ticks one to nine emit onAdLoadWaitTick and the tenth
            // reaches LOAD_WAIT_TIME and ends the wait. With isInfiniteTimer set, only a load
            // callback ends it.
            waitedTime += LOAD_WAIT_TICK_INTERVAL.toInt()
            log("onWaitTimerTick: ${waitedTime} of $LOAD_WAIT_TIME")
            if (!isInfiniteTimer && waitedTime >= LOAD_WAIT_TIME) {
                onWaitFinish()
                return
            }
            doOnWaitTimerTick()
        }
    }

    private fun doOnWaitTimerTick() {
        onAdLoadWaitTick.emit(null)
    }

    private fun handleVideoAdClosed() {
        unRegisterListeners()
        // Code 1 if the owner reports a reward, code 2 otherwise.
        finish(RewardedVideoResult(if (rewardedVideoOwner.isRewarded) 1 else 2))
    }

    private fun log(msg: String) {
        print("RewardedAdsController", msg)
    }

    private fun onShowAdvertising() {
        // Cleared first so that later load callbacks are ignored and show() may run again.
        isShowing = false
        val videoLoaded = !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded()

        log("onShowAdvertising: videoLoaded=$videoLoaded")
        if (videoLoaded) {
            onShowRewardedVideo.emit()
            return
        }
        // With no video ready, a loaded interstitial is offered instead; with neither, the request
        // finishes with code 4.
        if (interstitialOwner.isLoaded) {
            onShowInterstitial.emit()
            return
        }
        finish(RewardedVideoResult(4))
    }

    private fun onVideoLoadFinished(ok: Boolean) {
        // A load result counts only while showAd is waiting, which needs both isShowing and a
        // running timer.
        if (isTestingTimer || isTestingVideoAdLoadFailed) return
        if (!isShowing) return
        if (waitTimer == null) return
        val interstitialLoaded = interstitialOwner.isLoaded
        // A failed video load ends the wait early only if the interstitial can serve as fallback;
        // otherwise the timer or a later load event ends it.
        if (ok || interstitialLoaded) {
            onWaitFinish()
        }
    }

    private fun onWaitFinish() {
        log("onWaitFinish")
        // Stopping the timer first nulls waitTimer, so a load callback arriving during the choice
        // cannot finish the wait a second time.
        stopTimer()
        onAdLoadWaitFinished.emit(null)
        onShowAdvertising()
    }

    private fun registerListeners() {
        rewardedVideoOwner.onRewarded.addListenerNow(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.addListenerNow(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.addListenerNow(onVideoAdLoaded)
        rewardedVideoOwner.onAdLoadError.addListenerNow(onVideoAdLoadError)
        interstitialOwner.onClosed.addListenerNow(onInterstitialClosed)
    }

    private fun requestAdLoadAndWait() {
        log("requestAdLoadAndWait")
        onAdLoadWaitStarted.emit(null)
        // The timer starts before any early return, so a skipped or already running load is still
        // bounded by the ten-tick wait.
        startTimer()
        if (isTestingTimer || isTestingVideoAdLoadFailed) return
        if (rewardedVideoOwner.isLoading) return
        // When ads may not be requested, the wait ends at once and falls back to whatever is
        // already loaded.
        if (!YoModel.ad.canRequestAds) {
            onWaitFinish()
            return
        }
        rewardedVideoOwner.load()
        if (!interstitialOwner.isLoading && !interstitialOwner.isLoaded)
            interstitialOwner.load()
    }

    private fun showAd() {
        // Calling show() again before an outcome is picked throws IllegalStateException.
        check(!isShowing) { "Already showing" }
        if (isShowing) return
        isShowing = true
        val videoLoaded = !isTestingTimer && !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded()
        log("showAd: videoLoaded=$videoLoaded, isLoading=${rewardedVideoOwner.isLoading}")
        if (videoLoaded) {
            onShowAdvertising()
            return
        }
        if (waitTimer != null) {
            log("showAd: already waiting...")
            return
        }
        requestAdLoadAndWait()
    }

    private fun startTimer() {
        log("startTimer")
        // Throws if a wait already runs; showAd checks waitTimer before getting here.
        check(waitTimer == null) { "waitTimer NOT null" }
        waitedTime = 0
        val timer = DelayTimer(LOAD_WAIT_TICK_INTERVAL)
        timer.tickEvent.addListenerNow(onWaitTimerTick)
        timer.start()
        waitTimer = timer
    }

    private fun stopTimer() {
        log("stopTimer")
        waitTimer?.let { timer ->
            timer.tickEvent.unsubscribe(onWaitTimerTick)
            timer.stop()
        }
        waitedTime = 0
        waitTimer = null
    }

    private fun unRegisterListeners() {
        rewardedVideoOwner.onAdLoadError.unsubscribe(onVideoAdLoadError)
        rewardedVideoOwner.onRewarded.unsubscribe(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.unsubscribe(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.unsubscribe(onVideoAdLoaded)
        interstitialOwner.onClosed.unsubscribe(onInterstitialClosed)
    }

    fun cancel() {
        // Ends the wait without finishing: listeners stay registered and no onFinish is emitted.
        stopTimer()
        isShowing = false
    }

    fun dispose() {
        stopTimer()
        unRegisterListeners()
        onAdLoadWaitStarted.clear3()
        onAdLoadWaitFinished.clear3()
    }

    fun finish(result: RewardedVideoResult) {
        // Removes the owner listeners before emitting, so later owner events cannot report a
        // second result.
        unRegisterListeners()
        onFinish.emit(FinishEvent(result))
    }

    /**
     * Integer division drops partial seconds; after four ticks this returns 4.
     */
    fun getWaitedSeconds(): Int = (waitedTime / 1000L).toInt()

    fun pause() {
        rewardedVideoOwner.pause()
    }

    fun resume() {
        rewardedVideoOwner.resume()
    }

    fun show() {
        // Listeners go on before showAd, because a load requested there reports back through them.
        registerListeners()
        showAd()
    }

    companion object {
        const val LOG_TAG: String = "RewardedAdsController"

        /**
         * Warms both owners ahead of show(): does nothing for non-free licenses or when ads cannot
         * be requested, and loads only an owner that is neither loading nor loaded.
         */
        fun requestAdOwnersToLoad() {
            if (!YoModel.licenseManager.isFree) return
            val ad = YoModel.ad
            if (!ad.canRequestAds) return
            val rewardedOwner = ad.rewardedVideoOwner
            if (!rewardedOwner.isLoading && !rewardedOwner.isLoaded()) rewardedOwner.load()
            val interstitialOwner = ad.interstitialOwner
            if (!interstitialOwner.isLoading && !interstitialOwner.isLoaded) interstitialOwner.load()
        }

        const val LOAD_WAIT_TICK_INTERVAL: Long = 1000
        const val LOAD_WAIT_TIME: Long = 10000
    }

    class Finish(var result: RewardedVideoResult) : Event(Event.newType())
    class FinishEvent(var result: RewardedVideoResult) : Event(Event.newType())
}
