/*
 * Turns a WeatherState into an icon code in two steps. iconNameFor picks a name from the
 * thunderstorm, precipitation, mist, visibility and cloud data, and iconCodeByName maps that name
 * to a WeatherIconCodes value, choosing night variants for the four cloud-cover names when
 * nightStyle is set. iconCodeForDisplay then shifts the highest codes down.
 */
package app.weather2

import rs.core.print
import rs.core.severe

class WeatherIconPicker {

	fun reset() {
	}

	fun iconCodeFor(data: WeatherState?, nightStyle: Boolean): Int {
		return iconCodeByName(iconNameFor(data), nightStyle)
	}

	/**
	 * Null gives -1 and any unknown name gives unsupported; 'mist' maps to fog.
	 */
	fun iconCodeByName(code: String?, nightStyle: Boolean): Int {
		if (code == null) return -1

		return when (code) {
			"clear" -> if (nightStyle) WeatherIconCodes.clearNight else WeatherIconCodes.clear
			"fair" -> if (nightStyle) WeatherIconCodes.fairNight else WeatherIconCodes.fair
			"partlyCloudy" -> if (nightStyle) WeatherIconCodes.partlyCloudyNight else WeatherIconCodes.partlyCloudy
			"mostlyCloudy" -> if (nightStyle) WeatherIconCodes.mostlyCloudyNight else WeatherIconCodes.mostlyCloudy
			"cloudy" -> WeatherIconCodes.cloudy
			"mist" -> WeatherIconCodes.fog
			"thickMist" -> WeatherIconCodes.thickMist
			"thunderstorm" -> WeatherIconCodes.thunderstorm
			"lightRain" -> WeatherIconCodes.lightRain
			"rain" -> WeatherIconCodes.rain
			"heavyRain" -> WeatherIconCodes.heavyRain
			"lightSnow" -> WeatherIconCodes.lightSnow
			"snow" -> WeatherIconCodes.snow
			"heavySnow" -> WeatherIconCodes.heavySnow
			"snowAndRain" -> WeatherIconCodes.snowAndRain
			"unsupported" -> WeatherIconCodes.unsupported
			else -> WeatherIconCodes.unsupported
		}
	}

	fun iconCodeForDisplay(data: WeatherState?, nightStyle: Boolean): Int {
		val code = iconCodeFor(data, nightStyle)
		// Codes from snowAndRain upward drop by 2, so snowAndRain (25) becomes 23; -1 and all
		// lower codes pass through unchanged.
		return if (code >= WeatherIconCodes.snowAndRain) code - 2 else code
	}

	fun iconNameFor(data: WeatherState?): String? {
		if (data == null) return null
		if (!data.hasData) return null
		val skyData = data.sky
		val clouds = skyData.clouds.value
		val precipType = skyData.precipitation.mode
		val mistType = skyData.mist.type
		val thunderstorm = skyData.thunderstorm.isHave()
		val rainIntensity = skyData.precipitation.intensity

		// Checks run in priority order: thunderstorm wins over any precipitation, and
		// precipitation wins over mist, low visibility and clouds.
		if (thunderstorm) {
			return "thunderstorm"
		}
		if (precipType == "snowAndRain") {
			return "snowAndRain"
		}

		if (precipType != null) {
			when (precipType) {
				"hail", "rain" -> {
					// 'hail' is drawn as rain; an intensity outside the listed words, null
					// included, yields 'unsupported'.
					return when (rainIntensity) {
						"light" -> "lightRain"
						"regular", "unknown" -> "rain"
						"heavy" -> "heavyRain"
						else -> {
							if (rainIntensity == null) print("SkyBitmapPicker, rain intensity missing")
							"unsupported"
						}
					}
				}
				"snow" -> {
					return when (rainIntensity) {
						"light" -> "lightSnow"
						"regular", "unknown" -> "snow"
						"heavy" -> "heavySnow"
						else -> {
							if (rainIntensity == null) print("SkyBitmapPicker, rain intensity missing")
							"unsupported"
						}
					}
				}
			}
		}
		if (mistType != null) {
			return "mist"
		}
		val vis = data.visibilityData.visibility.distance
		// NaN visibility skips this test.
		if (!vis.isNaN() && vis < 1000f) {
			return "thickMist"
		}
		// Reached only for a precipitation mode other than rain, hail, snow, snowAndRain or 'no'.
		// The mode is reported and drawn as unsupported, while a null mode falls through to
		// clouds.
		if (precipType != null && "no" != precipType) {
			severe("WeatherIconPicker, precipMode missing")
			return "unsupported"
		}
		// 'overcast' becomes 'cloudy'; any other cloud value, null included, gives 'unsupported'.
		when (clouds) {
			"clear" -> return "clear"
			"fair" -> return "fair"
			"partlyCloudy" -> return "partlyCloudy"
			"mostlyCloudy" -> return "mostlyCloudy"
			"overcast" -> return "cloudy"
		}
		return "unsupported"
	}

	companion object
}
