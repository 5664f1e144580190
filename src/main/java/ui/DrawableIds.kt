package ui

import yo.app.R

/**
 * The station markers of the station map (settings' LorbeRiaFragment).
 */
object DrawableIds {
    val stationMarker: Int = R.drawable.mainui_ic_station
    val aerisStationMarker: Int = R.drawable.settings_ic_station_aeris
    val selectedStationMarker: Int = R.drawable.mainui_ic_station_highlight
}
