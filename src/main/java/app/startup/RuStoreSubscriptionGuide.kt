/*
 * Presents a subscription offer, in Russian, through the native UI model and records when it has
 * been seen. init sets launchRequested before any launch. The callback given to setOnShow starts
 * the store activity. The cancel callback logs an analytics event and sets
 * isRuSubscriptionOffered, but only when the offer timed out. onDispose completes the offer if
 * onLaunch presented one.
 */
package app.startup

import android.text.SpannableStringBuilder
import app.guide.TimedGuide
import app.store.StoreLauncher
import promo.PromoBase
import app.analytics.Analytics2
import app.debug.MainFragment
import yo.core.options.GeneralOptions

class RuStoreSubscriptionGuide(controller: StartupPromoChooser) : TimedGuide(controller) {
    init {
        launchRequested = true
    }

    /**
     * Null until onLaunch presents the offer, so onDispose does nothing before then.
     */
    private var offerView: PromoBase? = null

    private fun startSubscription(mainFragment: MainFragment) {
        mainFragment.startActivity(StoreLauncher.getStoreIntent(mainFragment.requireContext(), 0))
    }

    private fun onOfferClosed(offer: PromoBase) {
        // A close without a timeout does not mark the offer as seen.
        if (offer.hasTimedOut()) {
            Analytics2.instance.logEvent("ru_subscription_offer_seen", null)
            GeneralOptions.instance.isRuSubscriptionOffered = true
        }
    }

    override fun onLaunch() {
        val controller = host as StartupPromoChooser
        val mainFragment = controller.mainFragment
        val offer = host.window.nativeUi.getModel()
        offer.setSubtitle("Подписка на YoWindow в RuStore заработала")
        val text = SpannableStringBuilder()
        text.append("Без рекламы. Без ограничений.")
        offer.setPrimaryButton(text)
        offer.okButtonText = "Подписаться"
        offer.source = "all_landscapes_available"
        offer.setOnShow {
            startSubscription(mainFragment)
        }
        offer.setOnCancel {
            onOfferClosed(offer)
        }
        offer.present()
        offerView = offer
    }

    override fun onDispose() {
        offerView?.complete()
    }
}
