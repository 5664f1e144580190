/*
 * Hint guide for the report-weather button; a tap advances its remind counter, and the companion
 * gates it on device availability, the feature not yet seen and remaining attempts.
 */
package app.guide

import app.button.RsButton
import device.DeviceInfo
import app.locale.LocaleManager
import util.Interpolation
import yo.core.options.GeneralOptions

class ReportWeatherGuide(host: GuideController) : HintGuide(host) {
	init {
		setAnalyticsEvent("ugc_weather_button_guide_launch")
		setTitle(LocaleManager.getString("Fix Weather"))
		setMessage("reportWeatherButton")
	}

	override fun getButton(): RsButton {
		return view().reportWeatherButton
	}

	override fun onFinish() {
		super.onFinish()
		if (wasTapped()) {
			GeneralOptions.reportWeatherGuideRemindCounter += 1
		}
	}

	companion object {
		fun shouldShowReportWeatherGuide(): Boolean {
			if (!DeviceInfo.checkAvailability()) return false
			if (GeneralOptions.isFeatureSeen("reportWeatherButton")) return false
			if (Interpolation.hasMoreAttempts(GeneralOptions.reportWeatherGuideRemindCounter)) return true
			// Running out of attempts bumps the counter on each call.
			GeneralOptions.reportWeatherGuideRemindCounter += 1
			return false
		}
	}
}
