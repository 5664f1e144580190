/*
 * Builds provider titles for one location. getCurrentTitle names the station if one is set, else
 * the current provider, and getTitle joins that with the forecast provider as "current /
 * forecast".
 */
package app.ui3

import android.text.SpannableStringBuilder
import app.location2.LocationInfo
import app.locale.LocaleManager
import app.ui.StationTitleFormatter
import app.weather2.AppSettings

class CityTitleFormatter(private val cityInfo: LocationInfo) {

    /**
     * A null id yields the localized "Default". A non-null id gives its provider name, and a null
     * name becomes an empty string.
     */
    private fun formatProviderName(providerId: String?): String {
        return when (providerId) {
            null -> LocaleManager.getString("Default")
            else -> providerId?.let { AppSettings.getProviderName(it) }
        } ?: ""
    }

    fun getCurrentTitle(): CharSequence {
        val builder = SpannableStringBuilder()
        val currentProviderId = cityInfo.getProviderId("current")
        val station = cityInfo.getStation()
        
        if (station != null) {
            builder.append(StationTitleFormatter.buildStationTitle(station))
        } else {
            builder.append(formatProviderName(currentProviderId))
        }
        
        return builder
    }

    fun getTitle(): CharSequence {
        val builder = SpannableStringBuilder()
        val currentProviderId = cityInfo.getProviderId("current")
        val forecastProviderId = cityInfo.getProviderId("forecast")
        
        // The title collapses to a single "Default" only when current, forecast and station are
        // all unset. With no station, a current provider named A and no forecast id, it reads "A /
        // Default".
        if (currentProviderId == null && forecastProviderId == null && cityInfo.getStation() == null) {
            builder.append(LocaleManager.getString("Default"))
        } else {
            builder.append(getCurrentTitle())
            builder.append(" / ")
            builder.append(formatProviderName(forecastProviderId))
        }
        
        return builder
    }
}
