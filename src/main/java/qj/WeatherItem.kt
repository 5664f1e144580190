package qj

import app.locale.LocaleManager
import app.weather2.WeatherIconCodes
import app.weather2.WeatherLabels
import pelbevik.IconResources

/**
 * One weather the user can report (a WeatherLabels condition id): its label, its weather icon by
 * day or by night, and whether it is the chosen one.
 */
class WeatherItem(val id: String) {
    val title: String = LocaleManager.getString(checkNotNull(WeatherLabels.getConditionLabels()[id]) { "unknown weather id $id" })

    var isSelected = false

    private var customIcon = 0
    private var isNight = false

    /** A fixed icon for the item, by day and night alike. */
    fun setIcon(resId: Int) {
        customIcon = resId
    }

    fun setNight(value: Boolean) {
        isNight = value
    }

    val icon: Int
        get() {
            if (customIcon != 0) return customIcon
            return IconResources.resourceBase + iconCode()
        }

    private fun iconCode(): Int {
        return when (id) {
            "rain" -> WeatherIconCodes.rain
            "snow" -> WeatherIconCodes.snow
            "snowAndRain" -> WeatherIconCodes.snowAndRain
            "overcast" -> WeatherIconCodes.cloudy
            "partlyCloudy" -> if (isNight) WeatherIconCodes.partlyCloudyNight else WeatherIconCodes.partlyCloudy
            "clear" -> if (isNight) WeatherIconCodes.clearNight else WeatherIconCodes.clear
            "thunderstorm" -> WeatherIconCodes.thunderstorm
            else -> WeatherIconCodes.unsupported
        }
    }
}
