/*
 * Maps a location's locationId to a LocationCategory by checking rules in order. The first match
 * wins, and OTHER is the fallback.
 */
package radar.tile

import app.location2.CountryIds
import app.location2.LocationInfo

object RegionClassifier {

    fun classify(info: LocationInfo): LocationCategory {
        val UNITED_STATES = LocationCategory.UNITED_STATES
        val EU = LocationCategory.EU
        val EASTERN_ASIA = LocationCategory.EASTERN_ASIA
        val AUSTRALIA = LocationCategory.AUSTRALIA
        val OTHER = LocationCategory.OTHER

        var result: LocationCategory = OTHER
        val countryId = info.locationId

        // Two categories are matched against literal ids. The EU and EASTERN_ASIA branches defer
        // to CountryIds helpers.
        if("6252001" == countryId) {
            result = UNITED_STATES
        } else if(CountryIds.isSpecialCountry(countryId)) {
            result = EU
        } else if(CountryIds.isJapan(countryId)) {
            result = EASTERN_ASIA
        } else if("2077456" == countryId) {
            result = AUSTRALIA
        }
        return result
    }
}
