/*
 * Hint guide that points at the radar button, with a caption of Radar for forecast locations and
 * Map otherwise; its companion decides whether to show it and moves the remind counter.
 */
package app.guide

import app.button.RsButton
import app.locale.LocaleManager
import app.location2.CountryIds
import app.location2.Location3
import app.location2.LocationCache
import app.model.StoreConfig
import util.Interpolation
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.YoRadar

class RadarButtonGuide(host: GuideController) : HintGuide(host) {
	init {
		setAnalyticsEvent("radar_button_guide_launch")
		setMessage("radarButton")

		val model = YoModel
		// Throws if the selected location id does not resolve.
		val locationId = checkNotNull(model.locationManager.resolveId(model.locationManager.selectedLocationId))
		val location = LocationCache.get(locationId)
		// A location counts as a forecast location if it was auto-detected or its id is in a
		// supported country.
		var isForecastLocation = location.isAutoDetected || CountryIds.isSupportedCountry(location.locationId)
		val mapLabel = LocaleManager.getString("Map")
		val captionLabel = if (isForecastLocation) LocaleManager.getString("Radar") else mapLabel

		setTitle(captionLabel + "\n" + LocaleManager.getString("See where rain and clouds are moving."))
	}

	override fun getButton(): RsButton {
		return view().radarButton
	}

	override fun onFinish() {
		super.onFinish()
		// Only a tapped hint advances the remind counter.
		if (wasTapped()) {
			GeneralOptions.radarButtonGuideRemindCounter += 1
		}
	}

	companion object {
		fun shouldShowRadarGuide(): Boolean {
			if (!StoreConfig.isRadarSupported()) return false
			if (GeneralOptions.isFeatureSeen("radarButton") || GeneralOptions.isFeatureSeen("radar")) return false

			val model = YoModel

			val remoteConfig = model.remoteConfig
			if (!remoteConfig.getBoolean("show_radar_button")) return false

			// A temporary Location3 is selected, read and disposed; missing main info counts as no
			// radar.
			val locationInfo = Location3(model.locationManager, "checkForecastForRadarGuide")
			locationInfo.select(model.locationManager.selectedLocationId) {}
			val ok = locationInfo.mainInfo?.let { YoRadar.isRadarAvailable(it) } ?: false
			locationInfo.dispose()
			if (!ok) {
				return false
			}

			// Once Interpolation allows no more attempts, each call bumps the counter and returns
			// false, so this check has a side effect.
			if (Interpolation.hasMoreAttempts(GeneralOptions.radarButtonGuideRemindCounter)) {
				return true
			}

			val options = GeneralOptions
			options.radarButtonGuideRemindCounter += 1
			return false
		}
	}
}
