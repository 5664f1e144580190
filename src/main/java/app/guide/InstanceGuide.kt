package app.guide

import app.analytics.Logger
import app.window.ScreenPresenter

class InstanceGuide(host: GuideController) : TimedGuide(host) {

    init {
        // Only one instance is expected at a time; a second one is logged but still replaces the
        // reference.
        if (ourInstance != null) {
            Logger.logException(IllegalStateException("ourInstance is not null"))
        }
        ourInstance = this
    }

    override fun onLaunch() {
        host.window.nativeUi.showInstanceOffer()
        // The offer is shown by native UI, so the guide finishes right after launching it.
        finish()
    }

    override fun onDispose() {
        super.onDispose()
        ourInstance = null
    }

    companion object {
        private var ourInstance: InstanceGuide? = null
    }
}

/**
 * The instance offer is the rating prompt (launch count 15 and up, store builds): what
 * MainWizardHost's showLoading does (the five-star dialog).
 */
private fun ScreenPresenter.showInstanceOffer() = showLoading()
