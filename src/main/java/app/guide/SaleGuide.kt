package app.guide

import app.window.ScreenPresenter

class SaleGuide(host: GuideController) : TimedGuide(host) {

    override fun onLaunch() {
        host.window.nativeUi.showSaleOffer()
        finish()
    }
}

/**
 * The sale offer: what MainWizardHost's onResume does (the sale dialog, or the purchase flow for
 * subscription users).
 */
private fun ScreenPresenter.showSaleOffer() = onResume()
