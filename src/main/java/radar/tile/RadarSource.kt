package radar.tile

/**
 * Who serves the radar the map shows, named so in the analytics events.
 */
enum class RadarSource(private val analyticsName: String) {
    NWS_RADAR("radar_nws"),
    RALLELIX("radar_rallelix");

    fun analyticsName(): String = analyticsName
}
