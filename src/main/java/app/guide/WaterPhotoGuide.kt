/*
 * Panel about moving water on photos: Open selects a fixed landscape, Try finishes, and the
 * timed-out cancel path marks the feature seen and logs analytics.
 */
package app.guide

import app.analytics.Analytics2
import app.locale.LocaleManager
import yo.core.options.GeneralOptions

/**
 * Invitation about water on photos
 */
class WaterPhotoGuide(host: GuideController) : ActionGuide(host) {
	init {
		buttons.setSubtitle(LocaleManager.getString("Water on photos is moving now!"))
		buttons.setPrimaryButton(
			LocaleManager.getString("The waves reflect the actual wind speed"))
		buttons.okButtonText = LocaleManager.getString("Try")
		buttons.source = "venice_water"
	}

	private fun openWaterLink() {
		host.window.selectLandscape("http://landscape.skyline.example/l/2544", false)
	}

	override fun onOpenPressed() {
		// The selection is posted to the GL thread instead of running inside the callback.
		host.window.glThreadController.post { openWaterLink() }
	}

	override fun onTryPressed() {
		if (!active) return
		finish()
	}

	override fun onNewPressed() {
		if (!buttons.hasTimedOut()) return
		GeneralOptions.markFeatureSeen("waterOnPhoto")
		Analytics2.logEvent("water_on_photo_seen", null)
	}
}
