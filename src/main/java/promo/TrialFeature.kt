/*
 * Holds the labels, flags and callbacks of a time-limited trial feature and leaves its behavior to
 * subclasses. The public startTrial, startFeature, finish and refresh each forward to one abstract
 * hook. handleRewardResult takes the outcome of a rewarded video through openFeatureCallback,
 * rewardCallback and finish.
 */
package promo

import app.locale.LocaleManager
import rs.core.event.FunctionSignal
import yo.lib.mp.model.ad.RewardedVideoResult

abstract class TrialFeature(protected val featureName: String?, protected val description: String?, protected val maxDays: Int) {
    val stateChanged = FunctionSignal()

    val hasDaysLeft: Boolean
        get() = daysLeft != 0
    var hasTrial = true

    var daysLeft = 0

    var isShowCloseButton = true
    var isClosable = true
    var fullVersionLabel = LocaleManager.getString("Get Full Version")

    var onBuy: (() -> Unit)? = null
    var trialLabel: String? = null
    var rewardTitle: String? = null

    var productId: String? = null

    var subscriptionTitle: String? = null
    private var supportedLocales: String? = null

    /** Folder of the remote images, named per language (see setLocales, as in PromoBase). */
    protected var imageBaseUrl: String? = null
        private set

    /** The remote image is named by the user's language, when setLocales listed it. */
    protected val remoteImageId: String?
        get() = resolveLocale()

    fun setLocales(imageBaseUrl: String?, locales: String?) {
        this.imageBaseUrl = imageBaseUrl
        this.supportedLocales = locales
    }

    var canShow: Boolean = true

    var lockMessage: String? = null

    /**
     * Defaults to startTrial, so assigning a new lambda replaces the trial start.
     */
    var onPrimaryAction: () -> Unit = { startTrial() }

    /**
     * Must be assigned before handleRewardResult runs with an id other than 6, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var openFeatureCallback: () -> Unit

    var rewardCallback: ((RewardedVideoResult) -> Unit)? = null


    protected fun getLockMessageText(): String {
        return lockMessage ?: LocaleManager.getString("Watch a short video to unlock the feature")
    }

    abstract fun applyState(state: Boolean)

    fun startTrial() {
        onTrialStart()
    }

    protected abstract fun onTrialStart()

    protected abstract fun onFinish()

    protected abstract fun onRefresh()

    protected abstract fun onStartFeature(callback: () -> Unit)

    protected fun handleRewardResult(result: RewardedVideoResult) {
        // Id 6 skips opening the feature, but rewardCallback and finish still run, in that order.
        if (result.id != 6) {
            openFeatureCallback()
        }
        rewardCallback?.invoke(result)
        finish()
    }

    fun startFeature(callback: () -> Unit) {
        onStartFeature(callback)
    }

    fun finish() {
        onFinish()
    }

    fun refresh() {
        onRefresh()
    }

    val dayLeftText: String
        get() {
            // With three days left this reads the translated "Days left:" followed by " 3".
            return LocaleManager.getString("Days left:") + " " + daysLeft
        }

    val notNowLabel: String
        get() = LocaleManager.getString("Not now")

    val finalDayLabel: String
        get() = LocaleManager.getString("Final day")

    val tryLabel: String
        get() = LocaleManager.getString("Try")

    protected fun resolveLocale(): String? {
        // Same choice as PromoBase.resolveLocale, but it reads getCurrentLocale. "uk" maps to
        // "ru", and an exact listed match wins. Otherwise it returns "en" if listed, else null,
        // and a null list gives null.
        var result: String? = LocaleManager.toLanguageCode(LocaleManager.getCurrentLocale())
        if (result == "uk") result = "ru"
        return if (supportedLocales == null) null
        else {
            val localesArray =
                Regex(",").split(supportedLocales!!, 0).toTypedArray()
            if (result != null && localesArray.contains(result)
            ) result
            else {
                result = null
                if (localesArray.contains("en")
                ) "en"
                else result
            }
        }
    }

    companion object
}
