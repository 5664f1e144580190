/*
 * Builds a station label: the lookup id goes before the name when the two differ, then a localized
 * prefix goes in front. For example, lookup id "KJFK" with name "Kennedy" gives "Weather station:
 * KJFK Kennedy".
 */
package yo.lib.mp.model.ui

import app.locale.LocaleManager
import app.location2.WeatherStation

object StationsInfoSummaryUtil {
    fun buildStationSummary(stationInfo: WeatherStation): String {
        val summary = StringBuilder()
        summary.append(stationInfo.name)
        stationInfo.lookupId?.let {
            if (stationInfo.name != it) {
                summary.insert(0, "$it ")
            }
        }
        summary.insert(0, LocaleManager.getString("Weather station") + ": ")
        return summary.toString()
    }
}
