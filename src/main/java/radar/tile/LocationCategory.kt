package radar.tile

/**
 * The radar region a location falls in (RegionClassifier decides).
 */
enum class LocationCategory {
    UNITED_STATES,
    EU,
    EASTERN_ASIA,
    AUSTRALIA,
    OTHER
}
