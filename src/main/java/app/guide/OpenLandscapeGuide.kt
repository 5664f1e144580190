package app.guide

import app.analytics.Analytics2
import app.window.AppWindow
import app.locale.LocaleManager
import yo.core.options.GeneralOptions

/**
 * Offer to select landscape
 */
class OpenLandscapeGuide(host: GuideController): ActionGuide(host) {
	init {
		buttons.setSubtitle(LocaleManager.getString("Open any landscape for free"))
		buttons.setPrimaryButton(null)
		buttons.okButtonText = LocaleManager.getString("Select a landscape")
		buttons.source = "open_any_landscape"
	}

	override fun onOpenPressed() {
		host.window.setGlassVisible()
	}

	override fun onTryPressed() {
		if (!active) return
		finish()
	}

	override fun onNewPressed() {
		// Until this flag is set, showNextGuide may offer this guide again when the HUD is hidden.
		if (!buttons.hasTimedOut()) return
		GeneralOptions.isOpenAnyLandscapeSeen = true
		Analytics2.logEvent("open_any_landscape_offered", null)
	}
}

/**
 * The offer's "Select a landscape" button: opens the landscape organizer with no extras (what the
 * window's sendRequest does), where the user picks any landscape.
 */
private fun AppWindow.setGlassVisible() = nativeUi.sendRequest(null, null, null)
