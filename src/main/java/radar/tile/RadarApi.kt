package radar.tile

import yo.lib.mp.model.radar.CapabilitiesData

/**
 * The radar layers the map shows; layerId is the image id of the layer in the radar server's
 * capabilities.
 */
enum class RadarApi(val layerId: Int) {
    RALLELIX_PRECIP_FORECAST(CapabilitiesData.ID_GLOBAL_PRECIP_FORECAST),
    RALLELIX_PRECIP_FORECAST_15MIN(CapabilitiesData.ID_GLOBAL_PRECIP_FORECAST_15MIN),
    RALLELIX_EU_RADAR(CapabilitiesData.ID_EUROPE_RADAR_AND_PRECIP_FORECAST),
    RALLELIX_NA_RADAR(CapabilitiesData.ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST),
    RALLELIX_EASTERN_ASIA_RADAR(CapabilitiesData.ID_EASTERN_ASIA_RADAR_AND_EXTRAPOLATION),
    RALLELIX_AUSTRALIA_RADAR(CapabilitiesData.ID_AUSTRALIA_RADAR_AND_PRECIP_FORECAST),
    NWS_RADAR(CapabilitiesData.ID_NORTH_AMERICA_RADAR_AND_PRECIP_FORECAST);

    fun layerId(): Int = layerId
}
